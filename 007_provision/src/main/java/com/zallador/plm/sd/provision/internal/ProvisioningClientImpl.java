/*
 * Creates connections and sessions for a provisioning endpoint and works out which extra products
 * a selection pulls in. connect checks the target, then builds a LocalProvisioningConnection from
 * this client's own endpoint to the target URI, and begin wraps that connection in a
 * ProvisioningSessionImpl tied back to this client. findProductsToBeSelected combines the
 * required-product IUs found in each source repository with those required in the managed
 * repository.
 */
package com.zallador.plm.sd.provision.internal;

import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.provision.ProvisioningClient;
import com.zallador.plm.sd.provision.ProvisioningConnection;
import com.zallador.plm.sd.provision.ProvisioningEndpoint;
import com.zallador.plm.sd.provision.ProvisioningSession;
import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.units.Product;
import com.zallador.plm.sd.security.SecurityToken;
import com.wm.distman.install.ProvisioningException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.osgi.framework.BundleContext;

public class ProvisioningClientImpl implements ProvisioningClient
{
    protected BundleContext bc;

    protected ProvisioningEndpoint location;
    
    private static Logger log = LoggerFactory.getLogger(ProvisioningClientImpl.class);

    
    public ProvisioningClientImpl(ProvisioningEndpoint location, BundleContext bc)
    {
        this.location = location;
        this.bc = bc;
    }


  
    
    /**
     * A null target fails the notNull check; the target URI goes through detectRepositoryType
     * before the connection is built, and this client's location becomes the connection's source.
     */
    @Override
    public ProvisioningConnection connect(ProvisioningEndpoint target, SecurityToken access) throws ProvisioningException 
    {
        Utils.notNull(target, "target");
        
        URI targetUri = target.toURI();
        
        Utils.detectRepositoryType(targetUri);
        
        return(new LocalProvisioningConnection(this.location, targetUri, access));
    }

   
    @Override
    public ProvisioningSession begin(ProvisioningConnection connection) throws ProvisioningException
    {
        return(new ProvisioningSessionImpl(this, connection));
    }
  
    /**
     * Turns backslashes into slashes and prefixes the file scheme: C:\dir\a gives file:/C:/dir/a,
     * and /opt/x gives file:/opt/x. An empty string fails at charAt(0) with
     * StringIndexOutOfBoundsException, and characters a URI rejects, such as spaces, raise
     * URISyntaxException.
     */
    public URI convertFilePathToUri(String strFilePath) throws URISyntaxException {

    	strFilePath = strFilePath.replace('\\', '/');
    	URI uri = new URI("file:/" + strFilePath);

    	// absolute paths already carry their leading slash
    	if (strFilePath.charAt(0) == '/') 
    		uri = new URI("file:" + strFilePath);
    	return uri;
    }
    
    /**
     * This Method finds all Products that must be also selected
     * e.g. required products on incoming archive or required products on managing repo
     */
    @Override
    public Collection<Product> findProductsToBeSelected(Collection<Product> lstProductsSelected,Collection<ProductRepository> repoSrc,ProductRepository repoManaged,IProgressMonitor mon)
    {
    	log.trace("ProvisioningClientImpl.findProductsToBeSelected() ENTER");

    	ArrayList<Product>lstProductsToBeSelected = new ArrayList<>();

    	Map<IInstallableUnit, ProductRepository> ius = new HashMap<IInstallableUnit, ProductRepository>();

    	//collect required IUs
    	for (ProductRepository productRepository:repoSrc){
    		// An IU required by several source repositories keeps the first repository in
    		// iteration order, which later supplies its Product.
    		IQueryResult<IInstallableUnit> qresToInstallIus = productRepository.collectRequiredProductsIus(lstProductsSelected, mon);
   	
    		for (IInstallableUnit iu :qresToInstallIus.toSet()){ 
    			if(!ius.containsKey(iu)){
    				ius.put(iu, productRepository);
    			}
    		}
    	}

    	//collect iuIds for installed Products
    	IQueryResult<IInstallableUnit> qresInstalledRequiredProductsIus = repoManaged.collectRequiredProductsIus(lstProductsSelected, mon);
    	HashMap<String, IInstallableUnit> hmIuIdsInstalled = new HashMap<>();

    	List<IInstallableUnit> managedRepoIus =  repoManaged.getAllProducts();
    	for (IInstallableUnit iuInstalled : qresInstalledRequiredProductsIus.toSet()){
    		// Keyed by id alone, so two installed versions of one id collapse into the last one
    		// seen.
    		hmIuIdsInstalled.put(iuInstalled.getId(),iuInstalled);
    	}

    	//find matching ids on installed product 
    	Set<Map.Entry<IInstallableUnit, ProductRepository>> iusEntries = ius.entrySet();
    	for (Map.Entry<IInstallableUnit, ProductRepository> entry : iusEntries)
    	{
    		IInstallableUnit entryIU = entry.getKey();
    		ProductRepository entryPr = entry.getValue();
    		String strId = entryIU.getId();
    		// Matching ignores version: an id also required in the managed repository yields the
    		// managed Product, marked installed, instead of the source one.
    		if (hmIuIdsInstalled.containsKey(strId))
    		{
    			IInstallableUnit iuInstalled = hmIuIdsInstalled.get(strId);
    			Product productFromIU = repoManaged.getProductFromIU(iuInstalled);
    			productFromIU.setInstalled(true);
    			lstProductsToBeSelected.add(productFromIU);
    		}
    		else
    		{
    			// component is fetched from ProductRepository where it should be installed from
    			Product productToBeInstalled = entryPr.getProductFromIU(entryIU);
    			// Compares whole IUs, so the product is only marked installed when the managed
    			// repository holds that same unit, not merely the same id.
    			if(managedRepoIus.contains(entryIU))
    			{
    				//required product is already installed in managed Repo
    				productToBeInstalled.setInstalled(true);
    			}
    			lstProductsToBeSelected.add(productToBeInstalled);
    		}
    	}

    	log.debug("Following products should be also selected: " + lstProductsToBeSelected);
    	log.trace("ProvisioningClientImpl.findProductsToBeSelected() EXIT");
    	return lstProductsToBeSelected;
    }

}
