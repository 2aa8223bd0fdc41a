package com.zallador.plm.sd.provision.common;

import java.net.URI;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

/**
 * Contract for the shared p2 query and repository helpers. Callers obtain it as an OSGi service
 * under SERVICE_NAME, which is the fully qualified interface name.
 */
public interface IProvisioningCommon {
  /** The name of the OSGi service, the implementation of the interface has been registered for. */
  public static final String SERVICE_NAME = IProvisioningCommon.class.getName();
  /**
   * The java.property, that holds the installation root.
   */
  public static final String INSTALL_ROOT_PROPERTY = "com.zallador.install.root";

  /**
   * Queries the IUs whose id is one of the given ids.
   * 
   * @param metaRepo The queryable to search in
   * @param lstIuIds The ids of the IUs
   * @param mon The progress monitor
   * @return The found IUs
   */
  public IQueryResult<IInstallableUnit> queryIus(IQueryable<IInstallableUnit> metaRepo,
      Collection<String> lstIuIds, IProgressMonitor mon);

  /**
   * Collects the given IUs together with all IUs they require.
   * 
   * @param queryable The queryable to search in
   * @param lstProductIus The starting IUs
   * @param mon The progress monitor
   * @return The required IUs
   */
  public IQueryResult<IInstallableUnit> collectRequiredIus(IQueryable<IInstallableUnit> queryable,
      Collection<IInstallableUnit> lstProductIus, IProgressMonitor mon);

  /**
   * Load repositories
   * 
   * @param metadataRepoManager The manager
   * @param lstRepos The list of repositories to load
   * @param monitor The progress monitor
   * @return The list of loaded repositories
   * @throws ProvisionException
   */
  public List<IQueryable<IInstallableUnit>> loadRepositories(
      IMetadataRepositoryManager metadataRepoManager, List<URI> lstRepos,
      IProgressMonitor monitor) throws ProvisionException;

  /**
   * Collects only feature group IUs reachable through requirements from the given IUs. Both the
   * starting IUs and the result are restricted to ids ending in ".feature.group" with the p2 type
   * group property "true", so plain bundle (JAR) IUs are never returned.
   */
  public IQueryResult<IInstallableUnit> collectRequiredFeatureGroupNOJARIus(
      IQueryable<IInstallableUnit> queryable, Collection<IInstallableUnit> lstIusToInstall,
      IProgressMonitor mon);

  /**
   * Collects all not installable units. Not all IUs described within p2 repo must be installable.
   * 
   * @param lstAllRequiredIusToInstall The IUs to search in
   * @param productIU The unit whose requirements are analyzed
   * @param monitor The progress monitor
   * @return The not installable units
   */
  public List<IInstallableUnit> collectNotInstallableUnits(
      IQueryable<IInstallableUnit> lstAllRequiredIusToInstall, IInstallableUnit productIU,
      IProgressMonitor monitor);

  /**
   * Enables or disable the known repositories.
   * 
   * @param bEnable True to enable them or false to disable them
   * @param metadataRepoManager
   * @param artifactRepoManager
   * @param disabledMetadataRepositories The list with disabled repositories, to enable them
   * @param disabledArtifactRepositories The list with disabled repositories, to enable them
   */
  public void enableKnownRepos(List<URI> disabledMetadataRepositories,
      List<URI> disabledArtifactRepositories, IMetadataRepositoryManager metadataRepoManager,
      IArtifactRepositoryManager artifactRepoManager, boolean bEnable);

  /**
   * Checks what is installed and what will be actually packed
   * 
   * @param profile - The profile to check for installed IUs
   * @param lstIusToInstall - List of IUs
   * @param monitor - The progress monitor
   * @return The list of not installed Ius from the list with the units to install
   * @throws ProvisionException
   */
  public Set<IInstallableUnit> checkInstalled(IProfile profile,
      Set<IInstallableUnit> lstIusToInstall, IProgressMonitor monitor)
      throws ProvisionException;

  /**
   * Default repositories we use
   * 
   * @return List of default repositories
   */
  public List<URI> getDefaultRepos();

  /**
   * Root of installation
   * 
   * @return The root
   */
  public String getInstallRoot();

  /**
   * Query a certain metadata repository by its requirements to find all ius which fulfill these
   * requirements and belong to the given product.
   * 
   * @param requirements Requirements
   * @param id Id of the product
   * @param version Version of the product
   * @param metaRepository Where we are querying
   * @param monitor The progress monitor
   * @return IQueryResult
   */
  public IQueryResult<IInstallableUnit> queryRequirementForIU(
      Collection<IRequirement> requirements, String id, String version,
      IMetadataRepository metaRepository, IProgressMonitor monitor);

  /**
   * Query all requirements
   * 
   * @param reqirements
   * @param queryable
   * @param monitor
   * @return All units which are required from one of these requirements to be satisfied
   */
  public IQueryResult<IInstallableUnit> queryRequirements(Collection<IRequirement> reqirements,
      IQueryable<IInstallableUnit> queryable, IProgressMonitor monitor);

  /**
   * Query all products within one query
   * 
   * @param metadataRepository The repo
   * @param monitor The progress monitor
   * @return The query result with all units
   */
  public IQueryResult<IInstallableUnit> queryAllProducts(
      IMetadataRepository metadataRepository, IProgressMonitor monitor);

  /**
   * Query unit from the repository
   * 
   * @param metaRepository The repo
   * @param unit The unit
   * @param parentProduct The product the unit must belong to, if given
   * @return The result
   */
  public IQueryResult<IInstallableUnit> queryUnitFromProduct(
      IMetadataRepository metaRepository, String unit, String parentProduct);

  /**
   * Query the repo to check whether it contains this IU
   * 
   * @param metadataRepository The repo
   * @param iu The unit
   * @param mon The progress monitor
   * @return True if contains, false otherwise
   */
  public boolean containsIU(IMetadataRepository metadataRepository,
      IInstallableUnit iu, IProgressMonitor mon);

  /**
   * Collects the other products which require one of the given products
   * 
   * @param repo Metadata repository
   * @param units Products that are required
   * @return Products requiring one of the units
   */
  public Set<IInstallableUnit> collectDependentProducts(IMetadataRepository repo,
      IInstallableUnit[] units);

  /**
   * Query the repo to find the provided product IUs. The method will return the found IUs and the
   * set with the IDs that were not found.
   * 
   * @param metaRepo The repository
   * @param productsIds Collection of prod ids
   * @param monitor Progress monitor
   */
  AbstractMap.SimpleEntry<Set<IInstallableUnit>, Set<String>> queryProducts(
      IQueryable<IInstallableUnit> metaRepo, Collection<String> productsIds,
      IProgressMonitor monitor);
}
