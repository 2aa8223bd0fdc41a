package com.zallador.plm.sd.repository.utils;

import com.zallador.plm.sd.common.Downloader;
import com.zallador.plm.sd.common.FileUtils;
import com.zallador.plm.sd.common.Patterns;
import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.status.ResultStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.expression.ExpressionUtil;
import org.eclipse.equinox.p2.metadata.expression.IExpressionFactory;
import org.eclipse.equinox.p2.metadata.expression.IFilterExpression;
import org.eclipse.equinox.p2.metadata.expression.IMatchExpression;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;

/**
 * Collection of various common methods that are used through out the repository
 * bundles.
 * 
 *
 */
@SuppressWarnings("restriction")
public class RepoUtils
{
  // ////////////////////////////////////////////////////////////////////
  public static final String EXCEPTION_KEY = "WISREPOSVC1009";

  /**
   * Maps platform to corresponding os/arch.
   * 
   *
   */
  public enum P2OSFilter
  {
    LNXS390X("(|(osgi.os=os/390)(osgi.os=os/400)(osgi.os=z/os))"), SOL("(&(osgi.arch=sparc)(osgi.os=solaris))"),
    SOLAMD64("(osgi.os=solaris)"), HP11IT("(osgi.os=hpux)"), AIX("(osgi.os=aix)"), W64("(osgi.os=win32)"),
    LNXAMD64("(osgi.os=linux)"), OSX("(osgi.os=macosx)");
    private P2OSFilter(String p2filter)
    {
      this.p2filter = p2filter;
    }

    String getP2filter()
    {
      return p2filter;
    }

    private String p2filter;
  }

  public final static String PROPPREF_COMPS = "comps/";

  public final static String PROPPREF_PANELS = "panels/";

  public final static String PROPSUFF_ALL_PLATFORMS = "/allPlatforms";

  public final static String PROPSUFF_ALL_BMS = "/allBMS";

  public final static String PROPSUFF_ALL_JARS = "/allJars";

  public final static String PROPSUFF_JARS_PROPS = "/jars/props";

  public final static String PROPKEY_BUILD_NAME = "buildName";

  public final static String PROPKEY_CHILDREN = "children";

  public final static String PROPKEY_DISPLAY_DESCRIPT = "displayDescript";

  public final static String PROPKEY_DISPLAY_GROUP = "displayGroup";

  public final static String PROPKEY_DISPLAY_NAME = "displayName";

  public final static String PROPKEY_FLAGS = "flags";

  public final static String PROPKEY_GROUP = "group";

  public final static String PROPKEY_INSTALLDIR = "installDir";

  public final static String PROPKEY_JARS = "jars";

  public final static String PROPKEY_LENGTH_GROUP_VERSION_STRING = "lengthGroupVersionString";

  public final static String PROPKEY_LENGTH_VERSION_STRING = "lengthVersionString";

  public final static String PROPKEY_OSGI_BUNDLES_DIR = "osgiBundlesDir";

  public final static String PROPKEY_RESOURCE_BUNDLE = "resourceBundle";

  public final static String PROPKEY_RESOURCE_JARS = "resourceJars";

  public final static String PROPKEY_SAG_PRODUCT_CODE = "sagProductCode";

  public final static String PROPKEY_SORT_HINT = "sortHint";

  public final static String PROPKEY_SUPPLANT_LEVEL = "supplantLevel";

  public final static String PROPKEYPANELS_CLASS = "class";

  public final static String PROPKEYPANELS_INSTALL_BEFORE = "installBefore";

  public final static String PROPKEYPANELS_INSTALL_AFTER = "installAfter";

  public final static String PROPKEYPANELS_RANK_BIAS = "rankBias";

  public final static String PROPKEYPANELS_RESOURCE_BUNDLE = "resourceBundle";

  public final static String PROPKEYPANELS_RIGHT_BEFORE = "rightBefore";

  public final static String PROPKEYPANELS_RIGHT_AFTER = "rightAfter";

  public final static String PROPKEYPANELS_STAGE = "stage";

  public final static String PROPKEYPANELS_TYPE = "type";

  public final static String PROPKEYPANELS_UNINSTALL_BEFORE = "uninstallBefore";

  public final static String PROPKEYPANELS_UNINSTALL_AFTER = "uninstallAfter";

  // /////////////////////////////////////////////////////
  public static final Logger logger = LoggerFactory.getLogger(RepoUtils.class);

  /**
   * Private constructor, this is utility class.
   */
  private RepoUtils()
  {
    // Do not permit to create instances of this class.
  }

  /**
   * Create Installable Unit (iiu) for the platform test.
   * 
   * <pre>
   * Creates a filter which you can use to test a condition and create a P2IIU
   * describing the requirement.
   * 
   * i.e. ( || ( a, b, c, d); and: && ( a, b c, d); not: != ( a, b)
   * 
   * <pre>
   * 
   * 
   * @param sagPlatform platform name
   * @return a new installable unit using the provided filter.
   */
  public static IInstallableUnit generateIIUFilterBasedOnPlatform(String sagPlatform)
  {
    IExpressionFactory factory = ExpressionUtil.getFactory();
    // valueOf throws IllegalArgumentException for a platform name that is not one of the
    // P2OSFilter constants. The name must match a constant exactly, including case.
    IFilterExpression filter = ExpressionUtil.parseLDAP(P2OSFilter.valueOf(sagPlatform).getP2filter());

    // The match expression tests the unit's "properties" member against the LDAP filter, passed as
    // parameter 0. The resulting unit carries only this filter and can be used to test whether a
    // platform applies.
    IMatchExpression<IInstallableUnit> matchExpr = factory.matchExpression(factory.matches(
        factory.member(factory.thisVariable(), "properties"), factory.indexedParameter(0)), filter);

    MetadataFactory.InstallableUnitDescription iud = new MetadataFactory.InstallableUnitDescription();
    iud.setFilter(matchExpr);
    return MetadataFactory.createInstallableUnit(iud);
  }

  private static final String P2_INDEX = "p2.index";

  /**
   * Mirrors p2.index file that located in uriSrcRepo to location uriDestRepo.
   * 
   * @param uriSrcRepo
   *          source repository
   * @param uriDestRepo
   *          target repository
   * @param mon progress monitor
   * @param platform current platform
   * @return true if file was mirrored successfully, otherwise false.
   * @throws FileNotFoundException
   * @throws URISyntaxException
   */
  public static boolean mirrorP2IndexFile(URI uriSrcRepo, URI uriDestRepo, String platform, IProgressMonitor mon)
      throws FileNotFoundException, URISyntaxException
  {
    // Only a local destination can be mirrored into, because the target is written through
    // java.io.File; a remote destination returns false before anything is created.
    if (!isRepoLocal(uriDestRepo))
    {
      return false;
    }

    // Rebuilds the source URI to point at the p2.index file under the repository root, adding a
    // separator only when the URI does not already end in '/'. For example, "file:/repo" and
    // "file:/repo/" both become "file:/repo/p2.index".
    StringBuilder strSrcUrlBuild = new StringBuilder(uriSrcRepo.toString());
    if (strSrcUrlBuild.charAt(strSrcUrlBuild.length() - 1) == '/')
    {
      strSrcUrlBuild.append(P2_INDEX);
    }
    else
    {
      strSrcUrlBuild.append('/').append(P2_INDEX);
    }
    uriSrcRepo = new URI(strSrcUrlBuild.toString());

    File dirTarget = URIUtil.toFile(uriDestRepo);

    // The destination directory is created on demand. When creation fails, false is returned
    // before any output stream is opened.
    if (!dirTarget.exists() && !dirTarget.mkdirs())
    {
      return false;
    }

    File fileTarget = new File(dirTarget, P2_INDEX);
    FileInputStream fis = null;
    FileOutputStream fos = null;
    try
    {
      // The target file is opened, and so truncated, before the source is read. A failed copy or
      // download can therefore leave an empty or partial p2.index behind.
      fos = new FileOutputStream(fileTarget);
      // A source without a scheme or with the "file" scheme is copied directly. Any other scheme
      // goes through the Downloader chosen for the platform.
      if (isRepoLocal(uriSrcRepo))
      {
        File fileP2Index = URIUtil.toFile(uriSrcRepo);
        fis = new FileInputStream(fileP2Index);

        FileUtils.copyStreamToStream(fis, fos);
        return true;
      }

      Downloader downloader = Downloader.getInstance(platform);
      IStatus stat = downloader.download(uriSrcRepo, 0, fos, mon);
      if (stat.isOK())
      {
        return true;
      }

      logger.debug("Cannot mirror p2.index from URI: '" + uriSrcRepo + "' to: '" + uriDestRepo + "'");
    }
    catch (IOException e)
    {
      Utils.logException(e.getMessage(), e, logger);
    }
    finally
    {
      // Both streams are closed on every path. fis stays null in the download branch, so it is
      // handed to safeClose as null there.
      FileUtils.safeClose(fis);
      FileUtils.safeClose(fos);
    }
    return false;
  }

  /**
   * Parses the version string, falling back to the empty version if it cannot
   * be parsed.
   * 
   * @param strVersion version string
   * @return version instance
   */
  public static Version createVersion(String strVersion)
  {
    try
    {
      return Version.parseVersion(strVersion);
    }
    catch (IllegalArgumentException iae)
    {
      logger.debug("Utils.createVersion( " + strVersion, iae);
      return Version.emptyVersion;
    }
  }

  /**
   * Check is repository located on local file system.
   * 
   * @param uri repository uri
   * @return true if repository on local file system
   */
  public static boolean isRepoLocal(URI uri)
  {
    // A URI with no scheme counts as local, so relative paths are treated as files on this
    // machine.
    return uri.getScheme() == null || "file".equalsIgnoreCase(uri.getScheme());
  }

  /**
   * Utility method to check is repository located on local file system.
   * 
   * @param strUri uri of repository
   * @return true if local repository
   */
  public static boolean isRepoLocal(String strUri)
  {
    // This check is a plain prefix test on the string and is case sensitive. It is not the same
    // rule as the URI overload, so a string without a scheme is not local here.
    return strUri.startsWith("file");
  }

  public static final String BUILD_NAME_VER_PATTERN = "([\\w-_]*[_-]+[\\d\\.-]*)";

  public static final Pattern m_pattBuildNameVer = Pattern.compile(BUILD_NAME_VER_PATTERN);

  /**
   * Extracts build name and version from full P2 prop file name.
   * 
   * @param strFullPropFileName
   * @return extracted build name and version
   */
  public static String extractBuildNameVer(String strFullPropFileName)
  {
    return extractRegExp(strFullPropFileName, m_pattBuildNameVer);
  }

  public static String extractRegExp(String strFullPropFileName, Pattern patt)
  {
    Matcher matcher = patt.matcher(strFullPropFileName);
    if (matcher.find() == false)
    {
      return null;
    }

    if (matcher.groupCount() > 0)
    {
      return matcher.group(1);
    }

    return null;
  }

  /**
   * Checks if it is repository from sdc-builder.
   * 
   * @param strUri
   * @return true if from sdc builder.
   */
  public static boolean isSdcRepo(String strUri)
  {
    Matcher matcher = Patterns.SDC_REPO_PATTERN.matcher(strUri);
    return matcher.find();
  }

  /**
   * Checks if it is repository from cce.
   * 
   * @param strUri
   * @return true if url from cce builder
   */
  public static boolean isCceRepo(String strUri)
  {
    Matcher matcher = Patterns.CCE_REPO_PATTERN.matcher(strUri);
    return matcher.find();
  }

  public static final String COLLIDING_PREFIX = "colliding.";

  public static final String PROP_IU_SUFFIX = ".prop.iu";

  /**
   * Converts collided id to simple id.
   * 
   * @param id
   * @param classifier
   * @return simple id, or null if the collided id cannot be converted
   */
  public static String convertCollidedArtifactId(String id, String classifier)
  {
    // Only classifiers starting with "colliding." are rewritten; any other id is returned
    // unchanged.
    if (classifier.startsWith(RepoUtils.COLLIDING_PREFIX) == false)
    {
      return id;
    }

    String underscore = "_";
    String propIuUnderscore = RepoUtils.PROP_IU_SUFFIX + underscore;

    // Everything after the first ".prop.iu_" is kept. For example, "a.prop.iu_1.0_b" becomes
    // "1.0_b".
    if (id.contains(propIuUnderscore))
    {
      id = id.substring(id.indexOf(propIuUnderscore) + propIuUnderscore.length());
    }
    else
    {
      int propIuIndex = id.indexOf(RepoUtils.PROP_IU_SUFFIX);

      // An id with no ".prop.iu", or one that starts with it, cannot be converted and yields null.
      if (propIuIndex <= 0)
      {
        return null;
      }

      int underscoreIndex = id.indexOf(underscore, propIuIndex);
      // When no '_' follows ".prop.iu", or it is the last character, the id is returned as it came
      // in.
      if (underscoreIndex != -1 && id.length() > underscoreIndex + 1)
      {
        id = id.substring(underscoreIndex + 1);
      }

    }

    return id;
  }

  /**
   * Converts simple id to collided id.
   * 
   * @param propIuVer
   * @param id
   * @return collided id.
   */
  public static String convertIdToCollided(String propIuVer, String id)
  {
    // The collided id is the version prefix, then '_', then the simple id.
    return getIuVerPrefix(propIuVer) + '_' + id;
  }

  public static String getIuVerPrefix(String propIuVer)
  {
    // Drops only the last '_' and joins the two sides. For example, "x.prop.iu_1.0_5" becomes
    // "x.prop.iu_1.05". With no '_', lastIndexOf gives -1, so the whole string is returned
    // unchanged.
    int lastIndexOfUnderscore = propIuVer.lastIndexOf("_");
    if (lastIndexOfUnderscore == -1)
    {
      return propIuVer;
    }
    return propIuVer.substring(0, lastIndexOfUnderscore)
        + propIuVer.substring(lastIndexOfUnderscore + 1, propIuVer.length());
  }

  public static String getUncolidedId(String id)
  {
    String underscore = "_";
    String newString = null;
    String propIuUnderscoreSuffix = RepoUtils.PROP_IU_SUFFIX + underscore;

    if (id.contains(propIuUnderscoreSuffix))
    {
      int iIndexOf = id.indexOf(propIuUnderscoreSuffix);

      // This branch follows the same rules as convertCollidedArtifactId, but every case that
      // cannot be converted returns null instead of the input id.
      if (iIndexOf <= 0)
      {
        return null;
      }

      newString = id.substring(iIndexOf + propIuUnderscoreSuffix.length());
    }
    else
    {
      int propIuIndex = id.indexOf(RepoUtils.PROP_IU_SUFFIX);

      if (propIuIndex <= 0)
      {
        return null;
      }

      int underscoreIndex = id.indexOf(underscore, propIuIndex);

      // When no '_' follows ".prop.iu", or it is the last character, newString stays null.
      if (underscoreIndex != -1 && id.length() > underscoreIndex + 1)
      {
        newString = id.substring(underscoreIndex + 1);
      }
    }
    return newString;

  }

  public static final String PLUGIN_ID = RepoUtils.class.getName();

  public static Object callMethod(String strMethodName, Object objMethodHolder, Class[] arrParamClasses,
      Object[] arrParamValues)
  {
    try
    {
      // getMethod finds only public methods, including inherited ones, on the holder's runtime
      // class. The parameter classes must match exactly. Any reflection failure is logged and
      // turned into a null result, which cannot be told apart from a method that returned null.
      Method method = objMethodHolder.getClass().getMethod(strMethodName, arrParamClasses);
      return method.invoke(objMethodHolder, arrParamValues);
    }
    catch (SecurityException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException
        | InvocationTargetException e)
    {
      Utils.logException("Cannot call " + strMethodName + " from " + objMethodHolder.getClass().getName() + " object", e);
    }
    return null;
  }

  public static final int ERROR_ARTIFACT_NOT_FOUND = 1;

  /**
   * Returns the artifact descriptor for the key if an error occurs an error
   * status is returned.
   * 
   * @param artifactRepo artifact repository
   * @param key
   * @return IArtifactDescriptor the artifact descriptor for the key
   */
  public static ResultStatus<IArtifactDescriptor> getArtifactDescriptor(IArtifactRepository artifactRepo, IArtifactKey key)
  {
    IArtifactDescriptor[] arrArtifactDescriptors = artifactRepo.getArtifactDescriptors(key);
    // Only the first descriptor for the key is used. A null or empty array, or a null first entry,
    // gives an ERROR status with code ERROR_ARTIFACT_NOT_FOUND and no user object.
    if (arrArtifactDescriptors == null || arrArtifactDescriptors.length == 0 || arrArtifactDescriptors[0] == null)
    {
      logger.warn("Cannot find artifact descriptors for " + key.toString() + " in repository " + artifactRepo.getLocation());
      return new ResultStatus<IArtifactDescriptor>(IStatus.ERROR, PLUGIN_ID, ERROR_ARTIFACT_NOT_FOUND,
          String.format("Artifact descriptor for '%s' not found in '%s'", key, artifactRepo.getLocation()), null);
    }
    ResultStatus<IArtifactDescriptor> status = new ResultStatus<IArtifactDescriptor>(IStatus.OK, "Artifact descriptor found");
    status.setUserObject(arrArtifactDescriptors[0]);

    return status;
  }

  /**
   * Create a new descriptor in the target repository from the descriptor from
   * the source repository. The new descriptor is created with the same artifact
   * key and a copy of the source descriptor's properties.
   * 
   * @param targetArtifactRepository to modify
   * @param artDescriptor from source repository
   * @return IArtifactDescriptor created
   */
  public static IArtifactDescriptor createArtifactDescriptor(IArtifactRepository targetArtifactRepository,
      IArtifactDescriptor artDescriptor)
  {
    IArtifactDescriptor descDestFeatureJar = targetArtifactRepository.createArtifactDescriptor(artDescriptor
        .getArtifactKey());
    Map<String, String> propSrc = artDescriptor.getProperties();
    if (propSrc != null)
    {
      descDestFeatureJar.getProperties().putAll(propSrc);
    }

    return descDestFeatureJar;
  }

  /**
   * Checks is history.txt updated. It bases on checking timestamp of
   * history.txt file in install directory.
   * 
   * @param installDir
   */
  public static boolean isHistoryUpdated(File installDir)
  {
    Path historyFile = installDir.toPath().resolve("install").resolve("history").resolve("history.txt");

    Path p2Index = installDir.toPath().resolve("p2.index");

    // When either file is missing, the history is treated as updated so callers do the work again.
    if (!Files.exists(historyFile) || !Files.exists(p2Index))
    {
      return true;
    }

    try (FileInputStream fis = new FileInputStream(p2Index.toFile()))
    {
      Properties propFile = new Properties();

      propFile.load(fis);

      // p2.index records the history file's modification time in milliseconds under
      // "history.timestamp". A missing key counts as updated.
      String ts = propFile.getProperty("history.timestamp");

      if (ts == null)
      {
        return true;
      }

      FileTime modfied = Files.getLastModifiedTime(historyFile);

      String actualHistoryTs = Long.toString(modfied.toMillis());

      // The comparison is an exact string match, so any change to the modification time, even to
      // an earlier one, counts as an update.
      if (actualHistoryTs.equals(ts))
      {
        logger.info("History file is not updated. Last known time stamp " + ts);
        return false;
      }
      else
      {
        logger.info("History file is updated. Last know time stamp " + ts + " current time stamp " + actualHistoryTs);

      }
    }
    catch (IOException e)
    {
      logger.warn("Cannot determine time stamp of history.txt file. Reason " + e.getMessage(), e);
    }

    // Reaching this point means the timestamps differed or an I/O error occurred. Both count as
    // updated.
    return true;

  }

  public static String[] getP2RepositoryDirs(IInstallableUnit unit)
  {
    final String CPROP_OSGIBUNDLESREPOS = "osgiBundlesRepos";
    final String CPROP_OSGIBUNDLESDIR = "osgiBundlesDir";

    String bundlesRepos = unit.getProperty(CPROP_OSGIBUNDLESREPOS);
    String bundlesDir = unit.getProperty(CPROP_OSGIBUNDLESDIR);
    // The osgiBundlesRepos property takes precedence, and osgiBundlesDir is used only when that
    // property is absent.
    return bundlesRepos != null ? StringUtils.convertCSVtoStringArray(bundlesRepos) : StringUtils
        .convertCSVtoStringArray(bundlesDir);
  }

  /**
   * Avoid WNT/W32 problems by making sure that whenever one of them is present
   * the other one is present too.
   * 
   * @param platforms
   */
  public static void fixWindowsPlatforms(Set<String> platforms)
  {
    // The two checks run in order. When either "WNT" or "W32" is present, both are present after
    // this method, and the set must be mutable.
    if (platforms.contains("WNT") && !platforms.contains("W32"))
    {
      platforms.add("W32");
    }

    if (platforms.contains("W32") && !platforms.contains("WNT"))
    {
      platforms.add("WNT");
    }
  }

  /**
   * Get the location of the descriptor.
   * 
   * @param descriptor to get location for
   * @param uriLocation of the repository
   * 
   * @return URI location of the descriptor or null if cannot be found
   */
  public static URI getLocation(IArtifactDescriptor descriptor, URI uriLocation)
  {
    try
    {
      URI result = composeArtifactUri(uriLocation, descriptor);
      if (result == null)
      {
        return null;
      }

      // work around for relative URI's of local repositories: resolve them
      // against the current working directory
      if (result.getScheme() != null || !isRepoLocal(uriLocation))
      {
        return result;
      }
      return URIUtil.makeAbsolute(result, new File(System.getProperty("user.dir")).toURI());
    }
    catch (URISyntaxException e)
    {
      Utils.trace("ProductArtifactRepository.getLocation() return null; e.getMessage()= "
          + e.getMessage());
      return null;
    }
  }

  public static URI composeArtifactUri(URI uriBase, IArtifactDescriptor desc) throws URISyntaxException
  {
    ProductRepositoryUtils utils = new ProductRepositoryUtils();
    try
    {
      return utils.composeArtifactUri(uriBase, desc);
    }
    catch (RuntimeException e)
    {
      // Runtime failures are logged here and then thrown again unchanged.
      Utils.logException(e.getMessage(), e);
      throw e;
    }

  }

  public static boolean isExistFileByUri(URI uri)
  {
    // Only the path part of the URI is used, so the scheme and host are ignored and the check
    // always runs against the local file system.
    return new File(uri.getPath()).exists();
  }
}
