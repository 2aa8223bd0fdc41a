/*
 * Extends the product repository management contract with status-returning operations and three
 * accessors. Each operation takes a set of products, a string-array filter and a progress monitor,
 * and all but one also take a collection of source repositories. The accessors return a repository
 * by URI, a generator and a parser built from Properties. As an interface it holds no state and
 * fixes no call order, which is left to implementations.
 */
package com.zallador.plm.sd.repository.manager.internal;

import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.RepositoryException;
import com.zallador.plm.sd.repository.manager.IInstallerProductPropertyParser;
import com.zallador.plm.sd.repository.manager.InstallationRepositoryGenerator;
import com.zallador.plm.sd.repository.manager.ProductRepositoryManagementService;
import com.zallador.plm.sd.repository.units.Product;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public interface ProductRepositoryManagementServiceApi
    extends ProductRepositoryManagementService
{

    /**
     * Besides the shared inputs, this takes a destination folder as a java.io.File, and it may
     * report p2 provisioning failures as ProvisionException in addition to the returned status.
     */
    public IStatus prepareArchivedRepo(Set<Product> aProducts, String[] aFilterAttr, Collection<ProductRepository> aRepositories,
                    File aExportArchiveFolder, IProgressMonitor aMonitor)
                                    throws ProvisionException;

    /**
     * Unlike the other operations, this works on exactly one source and one target repository, and
     * its throws clause also admits RepositoryException and IOException.
     */
    public IStatus mirrorPartial(ProductRepository aProductRepository, ProductRepository aTargetRepository, String[] aFilterAttr,
                    Set<Product> aProducts, IProgressMonitor aMonitor)
                                    throws RepositoryException, ProvisionException,
                                    IOException;

    public IStatus prepareBundlesPool(Set<Product> aProducts, String[] aFilterAttr,
                    Collection<ProductRepository> aRepositories, IProgressMonitor aMonitor)
                                    throws ProvisionException;

    public IStatus populateBundlesPool(Set<Product> aProducts, String[] aFilterAttr,
                    Collection<ProductRepository> aRepositories, IProgressMonitor aMonitor)
                                    throws ProvisionException;

    /**
     * Overload of the four-argument form that also receives a collection of p2 installable units
     * as input.
     */
    public IStatus populateBundlesPool(Set<Product> aProducts, String[] aFilterAttr,
                    Collection<ProductRepository> aRepositories, IProgressMonitor aMonitor,
                    Collection<IInstallableUnit> aInstallableUnits)
                                    throws ProvisionException;

    /**
     * Returns the ProductRepository for the given URI and, unlike the operations above, declares
     * no checked exception.
     */
    public ProductRepository getRepository(URI aUri);

    public InstallationRepositoryGenerator getRepoGenerator();
    
    /**
     * Returns a parser built from the Properties passed in.
     */
    public IInstallerProductPropertyParser getInstallerProductPropertyParser(final Properties props);
}
