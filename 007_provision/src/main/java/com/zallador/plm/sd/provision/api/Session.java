package com.zallador.plm.sd.provision.api;

import com.zallador.plm.sd.repository.RepositoryException;
import com.zallador.plm.sd.repository.units.Product;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.core.ProvisionException;

/**
 * This is the interface of a generic operation workflow.
 * This session can concurrently handle source unit repositories and installation repositories,
 * or local installation units only, if no source is available.
 * 
 * Once a session is initialized, it accumulates state, such as source repositories and selected products.
 * The state can be reset by reinitalizing.  
 * 
 * This session can concurrently handle source unit repositories and installation repositories,
 * or local installation units only, if no source is available.
 * 
 */
public interface Session 
{
    /**
     * Add source repository.
     * @param repositoryURL
     * @throws RepositoryException
     */
    public void addSource (URI repositoryURL) throws RepositoryException;
    
    /************************* product selection and unselection ***************************/

	/**
	 * Selects a product candidate for installation or remove or update.
	 * 
	 * @param cand product candidate
	 */
    public ProvisioningStatus selectProduct (ProductSelection cand);

    /**
     * Select all products associated with the given selections
     * @param cands
     */
    public ProvisioningStatus selectProducts (Collection<ProductSelection> cands);
    
    /**
     * Select all products associated with the selected group
     * @param cands
     * @param bClean
     */
    public ProvisioningStatus selectProducts (Collection<ProductSelection> cands, boolean bClean);


	/**
	 * Deselects a product candidate, causing the removal from the plan.
	 * 
	 * @param cand product candidate
	 */
    public ProvisioningStatus unselectProduct (ProductSelection cand);
    

    /**
     * Remove the products associated with the selections.
     * @param cands
     */
    public ProvisioningStatus unselectProducts (Collection<ProductSelection> cands);

    /**
     * Remove all common products and add all associated with the given group
     * @param group
     */
    public ProvisioningStatus selectGroup (String group);

    /**
     * Deselects all products associated with a group. 
     * @param group group to deselect
     */
    public ProvisioningStatus unselectGroup (String group);
    
    /**
     * Clears the selection of products. As a consequence, only dependency products remain.
     * The returned map should become part of the server's state for remembering selections made in previous sessions
     * that are still desired.
     * 
     * @return map of selected products.
     * @throws RepositoryException
     */
	public Map<String, ProductSelection> clearSelection () throws RepositoryException;
	
	/**
	 * List existing user selections from a stored selection map.
	 * @return Map from product to version id. empty map if no products were selected
	 * @throws RepositoryException
	 */
	public Map<String, ProductSelection> listSelection ()  throws RepositoryException;
	
	/**
	 * Returns the list of candidate products that can be selected for non-container products from the
	 * locally installed product repository in the provisioning session.
	 * @return list of candidate products
	 */
	public Collection<ProductSelection> listLocalProducts ();

	/**
	 * Returns the list of candidate product language packs that can be selected for non-container products from the
	 * locally installed product repository in the provisioning session.
	 * @return list of candidate product language packs
	 */
	public Collection<ProductSelection> listLocalLanguagePacks ();

    /**
     * Returns the list of candidate products that can be selected for non-container products from the
     * repositories in the provisioning session.
     * @return list of candidate products
     */
    public Collection<ProductSelection> listRemoteProducts ();
    /**
     * Provisions products according to the user selections.
     */
    public ProvisioningStatus applyOperations(IProgressMonitor monitor) throws ProvisionException;

	/**
	 * Selects a set of product language pack candidates for installation or remove 
	 * onto existing products or remove.
	 * 
	 * @param selections a set of ProductSelection objects pointing to CLI translation packages.
	 */
	public ProvisioningStatus selectLanguagePacks (Set<ProductSelection> selections);
	
	/**
	 * Selects a set of product language pack candidates for installation or remove 
	 * onto existing products or remove.
	 * Add only missing elements if needed. Additional language packs for a product should
	 * accumulate, not always replace.
	 * @param selections a set of ProductSelection objects pointing to CLI translation packages.
	 * @param bExact if false, language packs will add to existing ones, if true, will be removed if removed and replaced if selected.
	 */
	public ProvisioningStatus selectLanguagePacks (Set<ProductSelection> selections, boolean bExact);


    
   /************************* selection and repository navigation ***************************/
    
    
    /**
     * Finds all remote products, and language packs, identified by a product id and version ranges in an OSGi version string format.
     * 
     * @param productIdFilter
     * @param versionRange <major>.<minor> OSGi version range or null for any version
     * @param platformFilter null for all products, List of last index before each hierarchy level, with index 0 of the first level.
     * @return
     */
    List<ProductSelection> findRemoteProduct(String productIdFilter, String versionRange, String platformFilter);
    
	/**
	 * This method retrieves a single ProductSelection object of a candidate
	 * that is installed on a local instance or null if no such candidate is found.
	 * @param productId
	 * @param version version or null if any version should work
	 * @return
	 */
	public ProductSelection findLocalProduct (String productId, String version);
    
	/**
	 * Returns the candidate products of a session, sorted by the name of their group.
	 * It's a 2-level structure: group + product name.
	 * 
	 * @return map of groups by product names
	 */
	public SortedMap<String, SortedSet<ProductSelection>> getSortedByGroup ();
	
	/**
	 * Returns the candidate products of a session as a flat list of products.
	 * 
	 * @return list of candidates
	 */
	public List<ProductSelection> getSortedByIndex ();
	
	/**
	 * Selects the top, highest version product for each product name that is fetched from all source repositories.
	 * 
	 * @return list of candidates
	 */
	public List<ProductSelection> findLatestRemoteProducts ();

	/**
	 * Finds all language packs available for a given  product.
	 * 
	 * @param product product descriptor
	 * @return set of language packs
	 */
	public List<ProductLPSelection> findRemoteLanguagePacks(Product product);
	
	/**
	 * Gets the complete list of not selected local products
	 *
	 */
	 Set<ProductSelection> getNotSelectedLocalProductSelections();
	 
	 /**
	  * Gets the complete list of selected products from selection map.
	  * @return set of selections.
	  */
	 Set<ProductSelection> getSelectedProductSelectionsFromSelectionMap();
     
     /**
      * Returns a Set of String-type P2 repositories<br>
      * which are eligible for splash installation.<br>
      * By default Product Session cannot perform P2 splash 
      * operations, so this method returns empty Set.<br> 
      * {@link ProvisioningSession} has non-empty implementation of the method<br>
      * which returns SourceProvider repository paths.
      * 
      * @return set of P2 repos as string paths
      */
     default Set<String> getEligiblePlainP2Repositories() {
         
         // The default has no repositories to offer; ProvisioningSession implementations return
         // their source repository paths instead.
         return Collections.emptySet();
     }

}
