/*
 * Implements the provisioning helper service on top of p2: it finds installable units in
 * repositories and profiles by id, by version, by satisfied requirement or by a product marker id
 * ending in ".prop.iu", and walks requirement graphs with p2 query-language traverse expressions.
 * Most methods build one query, run it against the given queryable and sometimes narrow the result
 * with a second query. enableKnownRepos is meant to be called first with false and later with true
 * on the same caller-owned lists, so that only the repositories it switched off are switched back
 * on. The compiled install-features pattern is the only field shared between methods, read by
 * collectNotInstallableUnits and checkInstalled.
 */
package com.zallador.plm.sd.provision.common.impl;

import com.zallador.plm.sd.common.StreamUtils;
import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.provision.common.IProvisioningCommon;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.IVersionedId;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.metadata.expression.IMatchExpression;
import org.eclipse.equinox.p2.metadata.expression.SimplePattern;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.IRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.osgi.service.component.annotations.Component;

/**
 * Declared as an OSGi Declarative Services component; apart from the two query strings its only
 * field is the compiled filter pattern.
 */
@Component
public class ProvisioningCommonImpl implements IProvisioningCommon {
  /**
   * The query which collects all IUs, except the one with id 'configure.com.sun.jersey.core', from
   * the list required by a certain installable_unitVersion(s). The selection condition is in order
   * to make sure it doesn't collect the references of configure.com.sun.jersey.core
   */
  public static final String REQUIRED_IUS_QUERY =
      "select(x | $0.exists(srcIu | srcIu.id == x.id && srcIu.version == x.version ) )" +
          ".traverse(set(), _, { rqCache, parent | parent.requirements.unique(rqCache).collect(rc | select(iu | iu.id != 'configure.com.sun.jersey.core' && iu ~= rc))" +
          ".flatten()})";

  /**
   * The query which collects only the feature group IUs (org.eclipse.equinox.p2.type.group ==
   * 'true') from the list required by a certain installable_unitVersion(s).
   */
  public static final String REQUIRED_FEATURE_GROUP_IUS_NO_JAR_QUERY =
      "select(x | x.id ~= /*.feature.group/ && (x.properties['org.eclipse.equinox.p2.type.group'] == 'true') " +
          "&& $0.exists(srcIu | srcIu.id == x.id && srcIu.version == x.version ) )" +
          ".traverse(set(), _, { rqCache, parent | parent.requirements.unique(rqCache).collect(rc | select(iu | iu ~= rc  ))" +
          ".flatten()}).select(iuFin | iuFin.id ~= /*.feature.group/ && (iuFin.properties['org.eclipse.equinox.p2.type.group'] == 'true'))";
  /**
   * Matches the filter clause "(org.eclipse.update.install.features=true)", allowing spaces around
   * "=" and quotes around true, e.g. "(org.eclipse.update.install.features = 'true')";
   * collectNotInstallableUnits looks for it anywhere with find(), checkInstalled requires the
   * whole parameter to match.
   */
  Pattern notInstallableUnitsPatt =
      Pattern.compile("\\(org\\.eclipse\\.update\\.install.features[\\s]*=[\\s]*['\"]*true['\"]*\\)");

  /**
   * Query the repo to find the IUS with id equals to the provided productIds.
   * 
   * @param metaRepo The repository
   * @param productsIds Collection of prod ids
   * @param monitor Progress monitor
   */
  @Override
  public AbstractMap.SimpleEntry<Set<IInstallableUnit>, Set<String>> queryProducts(
      IQueryable<IInstallableUnit> metaRepo, Collection<String> productsIds,
      IProgressMonitor monitor) {
    // Each requested id is passed through StreamUtils.mapToProductId() and duplicates collapse;
    // this same set later has the found ids removed and becomes the not-found half of the result.
    Set<String> mappedProducts =
        productsIds.stream().map(StreamUtils.mapToProductId()).collect(Collectors.toSet());
    // query all products within one query
    IQueryResult<IInstallableUnit> foundProducts = queryIus(metaRepo, mappedProducts, monitor);
    // Keeps only the latest version of each id, so a product present in 1.0 and 2.0 yields just
    // 2.0.
    foundProducts = foundProducts.query(QueryUtil.createLatestIUQuery(), monitor);
    Set<String> foundProductIds =
        foundProducts.toUnmodifiableSet().stream().map(IVersionedId::getId).collect(Collectors.toSet());
    // What remains are ids with no unit at all; e.g. requested {a, b} with only a present leaves
    // {b}.
    mappedProducts.removeAll(foundProductIds);
    // Key holds the found latest units, value the ids that were not found.
    return new AbstractMap.SimpleEntry<>(foundProducts.toUnmodifiableSet(), mappedProducts);
  }

  @Override
  public IQueryResult<IInstallableUnit> queryIus(IQueryable<IInstallableUnit> metaRepo,
      Collection<String> lstIuIds, IProgressMonitor mon) {
    // $0 is bound to the id collection and only ids are compared, so every version of each id is
    // returned; an empty collection yields an empty result.
    String strQ = "select(x | $0.exists(srcId | srcId == x.id ) )";
    return metaRepo.query(QueryUtil.createQuery(strQ, lstIuIds), mon);
  }

  @Override
  public IQueryResult<IInstallableUnit> queryRequirements(
      Collection<IRequirement> requirements, IQueryable<IInstallableUnit> queryable,
      IProgressMonitor monitor) {
    // Evaluated per candidate unit: it is selected when it satisfies at least one of the
    // requirements bound to $0.
    String strRegExp = "$0.exists(rc | this ~= rc)";
    IQuery<IInstallableUnit> query =
        QueryUtil.createMatchQuery(strRegExp, new Object[] { requirements });
    return queryable.query(query, monitor);
  }

  @Override
  public IQueryResult<IInstallableUnit> queryAllProducts(IMetadataRepository metaRepository,
      IProgressMonitor monitor) {
    // The * wildcard makes this select every unit whose id ends with ".prop.iu", the product
    // marker units.
    SimplePattern pattern = SimplePattern.compile("*.prop.iu");
    return metaRepository.query(
        QueryUtil.createQuery("select(x | x.id ~= $0 )", pattern), monitor);
  }

  @Override
  public IQueryResult<IInstallableUnit> queryUnitFromProduct(IMetadataRepository metaRepository,
      String unit, String parentProduct) {
    // Any version of the unit id matches here; no monitor is passed.
    IQueryResult<IInstallableUnit> units =
        queryIus(metaRepository, Arrays.asList(unit), null);
    // Narrowing happens only for a non-empty parent product, comparing the unit's propIU member to
    // it; otherwise all versions are returned.
    if (StringUtils.isNotNullAndEmpty(parentProduct)) {
      units = units.query(QueryUtil.createMatchQuery("this.propIU == $0", parentProduct), null);
    }
    return units;
  }

  @Override
  public IQueryResult<IInstallableUnit> queryRequirementForIU(
      Collection<IRequirement> requirements, String id, String version,
      IMetadataRepository metaRepository, IProgressMonitor monitor) {
    IQueryResult<IInstallableUnit> queryRes =
        queryRequirements(requirements, metaRepository, monitor);
    // The product key is built as id and version joined by an underscore, e.g. id "p" and version
    // "1.0" give "p_1.0".
    return queryRes.query(QueryUtil.createMatchQuery("this.propIU == $0",
        String.format("%s_%s", id, version)), monitor);
  }

  @Override
  public IQueryResult<IInstallableUnit> collectRequiredIus(
      IQueryable<IInstallableUnit> queryable, Collection<IInstallableUnit> lstProductIus,
      IProgressMonitor mon) {
    // A starting unit contributes only if the queryable holds a unit with the same id and version;
    // from there each requirement is expanded once thanks to the unique cache, which also keeps
    // cycles from looping.
    return queryable.query(QueryUtil.createQuery(REQUIRED_IUS_QUERY, lstProductIus), mon);
  }

  @Override
  public List<IQueryable<IInstallableUnit>> loadRepositories(
      IMetadataRepositoryManager metadataRepoManager, List<URI> bundleRepos,
      IProgressMonitor monitor) throws ProvisionException {
    // Repositories are loaded in list order and the result keeps that order; the first failing
    // load throws and no list is returned.
    List<IQueryable<IInstallableUnit>> lstLoadedUris = new ArrayList<>();
    for (URI loc : bundleRepos) {
      lstLoadedUris.add(metadataRepoManager.loadRepository(loc, monitor));
    }
    return lstLoadedUris;
  }

  @Override
  public List<IInstallableUnit> collectNotInstallableUnits(
      IQueryable<IInstallableUnit> lstAllRequiredIusToInstall, IInstallableUnit productIU,
      IProgressMonitor monitor) {
    // The returned list may hold the same unit twice if two requirements match it.
    List<IInstallableUnit> notInstallableUnits = new ArrayList<IInstallableUnit>();
    // Find all IUs that are not installable by analyzing the requirements.
    final Collection<IRequirement> requirements = productIU.getRequirements();
    for (IRequirement req : requirements) {
      IMatchExpression<IInstallableUnit> filter = req.getFilter();
      // A requirement without a filter always applies, so it cannot mark a unit as not
      // installable.
      if (null == filter) {
        // no filter, nothing to check
        continue;
      }
      // filter the filter, should hold the: org.eclipse.update.install.features=true
      Matcher matcher = this.notInstallableUnitsPatt.matcher(filter.getParameters()[0].toString());
      // Only the first filter parameter is examined; find() accepts the clause inside a larger
      // filter such as "(&(os=linux)(org.eclipse.update.install.features=true))".
      if (matcher.find()) {
        // queries the IUs for deletion.
        IMatchExpression<IInstallableUnit> matchExpr = req.getMatches();
        // The requirement's own match expression and parameters are rebuilt into a query so it can
        // run against the supplied units instead of the requirement's origin.
        IQuery<IInstallableUnit> qMatchQuery =
            QueryUtil.createMatchQuery(matchExpr.toString(), matchExpr.getParameters());
        IQueryResult<IInstallableUnit> qresIuToDel =
            lstAllRequiredIusToInstall.query(qMatchQuery, monitor);
        // The requirement is not satisfied by any supplied unit, so there is nothing to record.
        if (qresIuToDel.isEmpty()) {
          continue;
        }
        // found one match, it should be.
        final IInstallableUnit iuToDel = qresIuToDel.iterator().next();
        notInstallableUnits.add(iuToDel);
      }
    }
    return notInstallableUnits;
  }

  @Override
  public List<URI> getDefaultRepos() {
    List<URI> defaultRepostiories = new ArrayList<>();
    // With install root /opt/x the four repositories are
    // /opt/x/common/runtime/bundles/{ext,spm,sd,sagprov}/eclipse, returned as file URIs in that
    // order.
    Path commonRuntimeDir = Paths.get(getInstallRoot(), "common", "runtime", "bundles");
    defaultRepostiories.add(commonRuntimeDir.resolve("ext").resolve("eclipse").toUri());
    defaultRepostiories.add(commonRuntimeDir.resolve("spm").resolve("eclipse").toUri());
    defaultRepostiories.add(commonRuntimeDir.resolve("sd").resolve("eclipse").toUri());
    defaultRepostiories.add(commonRuntimeDir.resolve("sagprov").resolve("eclipse").toUri());
    return defaultRepostiories;
  }

  @Override
  public String getInstallRoot() {
    // The system property must be set, since a null path makes the File constructor throw
    // NullPointerException; normalize drops "." and ".." segments, e.g. "/opt/x/./a/.." becomes
    // "/opt/x".
    return new File(System.getProperty(IProvisioningCommon.INSTALL_ROOT_PROPERTY)).toPath()
        .normalize().toString();
  }

  @Override
  public IQueryResult<IInstallableUnit> collectRequiredFeatureGroupNOJARIus(
      IQueryable<IInstallableUnit> queryable, Collection<IInstallableUnit> lstIusToInstall,
      IProgressMonitor mon) {
    // Unlike collectRequiredIus, traversal starts only from feature groups and the final select
    // keeps only feature groups, though the walk still passes through plain units; the jersey
    // configure unit is not excluded here.
    return queryable.query(
        QueryUtil.createQuery(REQUIRED_FEATURE_GROUP_IUS_NO_JAR_QUERY, lstIusToInstall), mon);
  }

  /**
   * Searches the given query result for the {@link IInstallableUnit}s with the id of the given IU
   * and a version equal to or later than its version.
   * 
   * @param iu The IU whose id and version are used
   * @param queryToSearch The query result to search
   * @param monitor The progress monitor
   * @return Set of found units
   */
  public Set<IInstallableUnit> collectAllContainingIUs(IInstallableUnit iu,
      IQueryResult<IInstallableUnit> queryToSearch, IProgressMonitor monitor) {
    // Both bounds are inclusive: for unit a 1.2 the query finds a 1.2 and a 3.0 but not a 1.1.
    VersionRange currentAndLaterRange =
        new VersionRange(iu.getVersion(), true, Version.MAX_VERSION, true);
    IQuery<IInstallableUnit> iuRangeQuery =
        QueryUtil.createIUQuery(iu.getId(), currentAndLaterRange);
    IQueryResult<IInstallableUnit> result = queryToSearch.query(iuRangeQuery, monitor);
    return result.toSet();
  }

  /**
   * Answers what is installed in certain profile.
   * 
   * @param profile - the profile
   * @param monitor - progress monitor
   * @return Query result with all installed units
   * @throws ProvisionException In case of error while querying the provided profile.
   */
  public IQueryResult<IInstallableUnit> listInstalledIus(IProfile profile, IProgressMonitor monitor)
      throws ProvisionException {
    return profile.query(QueryUtil.createIUAnyQuery(), monitor);
  }

  @Override
  public void enableKnownRepos(List<URI> disabledMetadataRepositories,
      List<URI> disabledArtifactRepositories, IMetadataRepositoryManager metadataRepoManager,
      IArtifactRepositoryManager artifactRepoManager, boolean bEnable) {
    // Re-enabling uses only the URIs recorded by an earlier disabling call; with empty lists
    // nothing changes.
    if (bEnable) {
      for (URI repoURI : disabledMetadataRepositories) {
        metadataRepoManager.setEnabled(repoURI, true);
      }
      // Clearing lets the same lists be reused for the next disabling round.
      disabledMetadataRepositories.clear();

      for (URI repoURI : disabledArtifactRepositories) {
        artifactRepoManager.setEnabled(repoURI, true);
      }
      disabledArtifactRepositories.clear();
    } else {
      URI[] knownMetaRepositories =
          metadataRepoManager.getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL);
      for (URI repoURI : knownMetaRepositories) {
        // Only repositories enabled right now are recorded, so ones that were already disabled
        // stay disabled after re-enabling.
        if (metadataRepoManager.isEnabled(repoURI)) {
          disabledMetadataRepositories.add(repoURI);
          metadataRepoManager.setEnabled(repoURI, false);
        }
      }

      URI[] knownArtiRepositories =
          artifactRepoManager.getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL);
      for (URI repoURI : knownArtiRepositories) {
        if (artifactRepoManager.isEnabled(repoURI)) {
          disabledArtifactRepositories.add(repoURI);
          artifactRepoManager.setEnabled(repoURI, false);
        }
      }
    }
  }

  @Override
  public Set<IInstallableUnit> checkInstalled(IProfile profile,
      Set<IInstallableUnit> lstIusToInstall, IProgressMonitor monitor)
      throws ProvisionException {
    // Takes every unit in the profile and compares it with the requested set in the overload
    // below.
    IQueryResult<IInstallableUnit> allInstalled = listInstalledIus(profile, monitor);
    return checkInstalled(allInstalled, lstIusToInstall, monitor);
  }

  public Set<IInstallableUnit> checkInstalled(IQueryResult<IInstallableUnit> queryRes,
      Set<IInstallableUnit> lstIusToInstall, IProgressMonitor monitor) {
    // A copy is made, so the caller's set is untouched; the difference relies on unit equality.
    Set<IInstallableUnit> notInstalled = new HashSet<>();
    notInstalled.addAll(lstIusToInstall);
    notInstalled.removeAll(queryRes.toSet());
    for (Iterator<IInstallableUnit> it = notInstalled.iterator(); it.hasNext();) {
      IInstallableUnit iu = it.next();
      // drop the units whose filter marks them as not installable
      final IMatchExpression<IInstallableUnit> filter = iu.getFilter();
      // A unit is dropped when one filter parameter is exactly the install-features clause;
      // "(&(a=b)(org.eclipse.update.install.features=true))" does not count because matches()
      // needs the whole string.
      if (null != filter && filter.getParameters() != null && filter.getParameters().length != 0) {
        Object[] filterParams = filter.getParameters();
        for (int i = 0; i < filterParams.length; i++) {
          if (this.notInstallableUnitsPatt.matcher(filterParams[i].toString()).matches()) {
            it.remove();
          }
        }
      }
    }
    return notInstalled;
  }

  @Override
  public boolean containsIU(IMetadataRepository metadataRepository, IInstallableUnit iu,
      IProgressMonitor mon) {
    // Both id and exact version have to be equal for a hit.
    IQuery<IInstallableUnit> q =
        QueryUtil.createQuery("select(x | x.id == $0 && x.version == $1)",
            new Object[] { iu.getId(), iu.getVersion() });
    IQueryResult<IInstallableUnit> res = null;
    // Any exception while querying is logged and the unit is then reported as absent.
    try {
      res = metadataRepository.query(q, mon);
    } catch (Exception e) {
      Utils.logException("There is some problem query the metadata repository while checking for IU.", e);
    }
    return res != null && !res.toSet().isEmpty();
  }

  @Override
  public Set<IInstallableUnit> collectDependentProducts(IMetadataRepository repo,
      IInstallableUnit[] units) {
    // Selects product marker units that are not among the given units but have a requirement
    // satisfied by one of them; e.g. for A.prop.iu 1.0, a B.prop.iu requiring A.prop.iu [1.0,2.0)
    // is returned and A itself is not.
    return repo
        .query(
            QueryUtil
                .createQuery(
                    "select (iu | iu.id ~= /*.prop.iu/ && !$0.exists(unit | unit.id == iu.id && unit.version == iu.version) &&"
                        +
                        " iu.requirements.exists(rc | everything.exists(x | x.id ~= /*.prop.iu/ && $0.exists(unit | x ~= rc && x.id == unit.id && x.version == unit.version))))",
                    new Object[] { units }),
            null)
        .toSet();
  }
}
