/*
 * Creates the p2 profile for one product when the action runs. The agent is taken from the
 * factory's component, the profile location is built under the session's install directory, and
 * the session's eligible plain p2 repository strings are turned into URIs. The agent then creates
 * the profile with the product's features. Session, product and factory are fixed at construction
 * and only read in doRun, and checked p2 or URI failures are rethrown as ProvisioningException
 * with the cause kept.
 */
package com.zallador.plm.sd.provision.internal;

import com.zallador.plm.sd.agent.ProvisioningAgent;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.provision.ProvisioningActionBase;
import com.zallador.plm.sd.provision.session.internal.AbstractProvisioningSession;
import com.zallador.plm.sd.repository.units.Product;
import com.wm.distman.install.ProvisioningException;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.core.ProvisionException;

/**
 * Provisioning action executing in a p2 environment.
 */
public class P2ProvisioningAction extends ProvisioningActionBase {
    private Product product;
    private ProvisioningFactoryImpl factory;
    private AbstractProvisioningSession session;
    private Logger logger;
    
    public P2ProvisioningAction (AbstractProvisioningSession session, Product product, ProvisioningFactoryImpl factory) {
        logger = LoggerFactory.getLogger(P2ProvisioningAction.class);
        this.product = product;
        this.factory = factory;
        this.session = session;
    }
    
    @Override
    protected void doRun () throws ProvisioningException {
        // create the p2 profile
        ProvisioningAgent agent = factory.getCompoment().getAgent();
        // The profile lives at <installDir>/profiles/<profile name>, so an install dir of /opt/app
        // and a profile name p give /opt/app/profiles/p.
        File destination = new File (session.getInstallDir (), "profiles/" + product.getP2ProfileName());
        logger.info("Creating p2 profile:");
        logger.info("Features to install: " + product.getP2Features());
        logger.info("Profile destination: " + destination);
        try{
            // The conversion sits inside the try so that a malformed repository string ends as a
            // ProvisioningException like a p2 failure, and the profile is not created.
            Set <URI> repositories = convertStringsToURIs(session.getEligiblePlainP2Repositories());
            logger.info("Source repositories: " + Arrays.toString(repositories.toArray()));
            // Progress reported during profile creation goes to a NullProgressMonitor and is
            // discarded.
            agent.createP2Profile(product.getP2Features (), destination, "core", repositories, new NullProgressMonitor());
        } catch (ProvisionException | URISyntaxException e){
            throw new ProvisioningException("Cannot create p2 profile. Reason: "+e.getMessage(), e);
        }
    }
    
    /**
     * The first string that is not a valid URI aborts the whole conversion. Equal URIs collapse
     * into one entry, and a HashSet keeps no order, so the logged repository list may differ in
     * order from the input.
     */
    private Set<URI> convertStringsToURIs(Set<String> repositories) throws URISyntaxException{
        Set<URI> repoURIs = new HashSet<URI>();
        for (String repo :repositories){
            repoURIs.add(new URI(repo));
        }
        return repoURIs;
    }
}
