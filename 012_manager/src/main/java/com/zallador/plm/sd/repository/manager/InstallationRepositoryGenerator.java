/*
 * Builds the p2-style repository metadata of an installation directory, mainly sagMetadata.xml,
 * the artifacts and p2.index. Each .prop file under install/products becomes an IU. The build
 * module .contents files under install/bms are scanned to learn which build modules hold p2
 * repositories, and where. generateFullDolarSagRepo drives the whole run in order: clear old
 * output, load IUs, build or parse the metadata document, resolve dependencies, link features and
 * subrepos, append IU XML, fill missing repository properties, then write the metadata, artifacts
 * and p2.index. m_hmP2RepoPath is the state shared between the steps: getP2Bms fills it while IUs
 * load, and extractAndLinkFeaturesBundles(IU, String) reads it afterwards.
 */
package com.zallador.plm.sd.repository.manager;

import com.zallador.plm.sd.common.CollectionUtils;
import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.XMLUtils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.introspect.InstallerService;
import com.zallador.plm.sd.repository.internal.SAGRepository;
import com.zallador.plm.sd.repository.manager.data.IU;
import com.zallador.plm.sd.repository.manager.impl.RepositoryManager;
import com.zallador.plm.sd.repository.manager.utils.PropFileParse;
import com.zallador.plm.sd.repository.manager.utils.PropProcessor;
import com.zallador.plm.sd.repository.manager.utils.RepoManUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.osgi.framework.BundleContext;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This generator builds the repository metadata of an installation directory from the installed
 * product prop files and the build module contents files.
 */
public class InstallationRepositoryGenerator extends RepositoryManager
{
  /**
   * Captures, as one group, a run of letters or underscores, an underscore, then word characters,
   * dots or hyphens; for example "abc_1.0-x" matches whole.
   */
  protected static final Pattern m_pattProductCodeVer =
    Pattern.compile( "([a-zA-Z_]+_[\\w\\.\\-]+)" );

  private Logger logger;
  private File m_dirInstallDir;
  private File featuresDirectory;
  /**
   * Build module name to the set of subrepo directory paths found for it in its .contents files,
   * relative to the install dir. Entries only accumulate, across every loadIU call on this
   * instance.
   */
  private Map<String, Set<String>> m_hmP2RepoPath = new HashMap<>();

  /**
   * Passes the same logger to RepoManUtils, so that helper's output goes under this class's name.
   */
  public InstallationRepositoryGenerator ()
  {
    logger = LoggerFactory.getLogger( InstallationRepositoryGenerator.class );
    logger.trace( "InstallationRepositoryGenerator.InstallationRepositoryGenerator()" );
    RepoManUtils.setLogger( logger );
  }

  /**
   * Points the content, composite and unzip targets at the install dir and the features dir at
   * SAG_FEATURES_SUBDIR inside it. super.init() runs only after these fields are set.
   */
  public void init( File dirInstallDir )
  {
    m_dirInstallDir = dirInstallDir;
    myStrContentTargetDir = m_dirInstallDir.getAbsolutePath();
    myStrCompositeTargetDir = m_dirInstallDir.getAbsolutePath();
    myStrUnzipTargetDir = m_dirInstallDir.getAbsolutePath();
    featuresDirectory = new File( m_dirInstallDir, SAGRepository.SAG_FEATURES_SUBDIR );
    super.init();
  }
  private BundleContext getBundleContext() {
    return Utils.getBundleContext( this.getClass() );
  }
  /**
   * Throws IllegalArgumentException for null, FileNotFoundException for a missing dir, and
   * IOException when install/products is absent or cannot be listed.
   */
  @SuppressWarnings("rawtypes")
  public void generateFullDolarSagRepo( final File dirInstallDir, final InstallerService installerService )
  throws IOException, XPathExpressionException, ParserConfigurationException, SAXException
  {
    if( dirInstallDir == null )
    {
      throw new IllegalArgumentException( "install dir cannot be null" );
    }
    if( !dirInstallDir.exists() )
    {
      throw new FileNotFoundException( "Installation directory doesn't exists: " + dirInstallDir.getAbsolutePath() );
    }
    // Set again here because RepoManUtils holds one logger that another instance may have replaced
    // since construction.
    RepoManUtils.setLogger( logger );
    logger.info( "######################################" );
    logger.info( "# GENERATING INSTALLATION REPOSITORY #" );
    logger.info( "######################################" );

    // Must come first, since every later path is taken from m_dirInstallDir.
    init( dirInstallDir );

    // Old p2.index, sagMetadata.xml and sagProducts.xml are removed before anything is rebuilt; a
    // delete failure is only logged.
    deleteSagMetadata();
    File propFilesDir = new File( dirInstallDir, "install" + File.separator + "products" );
    if( propFilesDir.exists() )
    {
      // File.list returns null on an I/O error, hence the check below.
      final String[] arrstrInstalledProducts = propFilesDir.list( new PropFileFilter() );
      if( arrstrInstalledProducts == null )
      {
        throw new IOException( "Cannot list installed products" );
      }
      File fileContentXml = new File( m_dirInstallDir, "sagMetadata.xml" );
      String strContentXmlFilename = fileContentXml.getAbsolutePath();

      // Fills myHmIUs and m_hmP2RepoPath. Dependency resolution and subrepo linking below both
      // depend on them.
      loadIUs( arrstrInstalledProducts, installerService );

      Document docPlatformMeta;
      if( fileContentXml.exists() )
      {
        docPlatformMeta = RepoManUtils.parseXml( strContentXmlFilename );
      }
      else
      {
        docPlatformMeta = generateMetadataXml();
      }
      // The root's name attribute is rewritten even when an existing document was parsed.
      setRepoName( docPlatformMeta, dirInstallDir );

      logger.trace( "resolveDep m_hmIUs" );
      resolveDependencies( myHmIUs );

      logger.trace( "extractAndLinkFeaturesBundles m_hmIUs" );
      extractAndLinkFeaturesBundles( dirInstallDir.getAbsolutePath(), myHmIUs );


      // Runs after linking because extractAndLinkFeaturesBundles(IU, String) is where
      // addLocalSubRepo fills each IU's subrepo list.
      for(Map.Entry<String,ArrayList<IU> > entry: myHmIUs.entrySet()){
        for(IU iu: entry.getValue()){
          for (String subRepo: iu.getLocalSubRepos()){
            addSubRepoIus (subRepo, iu);
          }
        }
      }

      logger.trace( "appendIusXmlToDoc m_hmIUs" );
      appendIusXmlToDoc( docPlatformMeta, myHmIUs, myHsFeatureJarArtifacts );
      logger.trace( "updateTimestamp docPlatformMeta" );
      XMLUtils.updateTimestamp( docPlatformMeta );


      // assuming that we need to add our properties to the repositoty before we store the artifacts!
      String repositotyPropertiesPath = "/repository/properties";
      // The appends below use item(0), so the document must already hold a /repository/properties
      // element.
      NodeList repoPropertiesNode = RepoManUtils.searchInXmlNode( docPlatformMeta,
          XPathFactory.newInstance().newXPath().compile( repositotyPropertiesPath ) );


      final String OSGI_SUPPORTED_PLAT = "supportedPlatforms";
      final String SAG_INSTALLER_RELEASE = "release";
      String searchPath = "/repository/properties/property[@name=\"" + OSGI_SUPPORTED_PLAT + "\"]";

      // we will re-set the values of these properties of none was existing.
      if( !checkDomElementExists(docPlatformMeta,searchPath) )
      {
        final Map<String, String> props = new HashMap<>();
        props.put( OSGI_SUPPORTED_PLAT, getDefaultRepositoryProperties().get(OSGI_SUPPORTED_PLAT));

        props.entrySet().stream().forEach( e1 ->
        repoPropertiesNode.item( 0 ).appendChild( RepoManUtils.createPropertyElement( docPlatformMeta, e1 ) ) );
      }

      searchPath = "/repository/properties/property[@name=\"" + SAG_INSTALLER_RELEASE + "\"]";
      if( !checkDomElementExists(docPlatformMeta,searchPath) ) {

        final Map<String, String> props = new HashMap<>();
        props.put( SAG_INSTALLER_RELEASE, getDefaultRepositoryProperties().get(SAG_INSTALLER_RELEASE));

        props.entrySet().stream().forEach( e1 ->
        repoPropertiesNode.item( 0 ).appendChild( RepoManUtils.createPropertyElement( docPlatformMeta, e1 ) ) );
      }

      logger.trace( "storeDom docPlatformMeta" );
      // Metadata is written before artifacts, so an artifacts failure still leaves sagMetadata.xml
      // in place.
      storeDom( strContentXmlFilename, docPlatformMeta );
      try
      {
        logger.trace( "generateArtifactsXml " );
        generateArtifactsXml( m_dirInstallDir.getAbsolutePath(), myHmIUs, new HashMap<>() );
      }

      catch( NoSuchAlgorithmException e )
      {
        logger.error( "InstallationRepositoryGenerator.generateFullDolarSagRepo() Exception is thrown "
            + e.getMessage() );
      }


      logger.trace( "storeP2IndexFile " );
      // setHistoryTimestamp must follow, since it reads back and rewrites the p2.index stored
      // here.
      storeP2IndexFile(Utils.getBuildNumber( getBundleContext() ));
      setHistoryTimestamp( dirInstallDir );
      logger.trace( "InstallationRepositoryGenerator.generateFullDolarSagRepo()FINISHED" );
      return;
    }
    // Reached only when install/products does not exist.
    String strMessage = "Given directory doesn't contains product props: " + propFilesDir.getAbsolutePath();
    logger.trace( "InstallationRepositoryGenerator.generateFullDolarSagRepo() Exception strMessage= " + strMessage );
    throw new IOException( strMessage );
  }


  /**
   *  Add artifacts.xml entries for a feature jar in the features directory
   */
  protected File addFeatureArtifactProperties( Element elemArtifacts, String strId,
      String strVersion, Document doc ) throws NoSuchAlgorithmException, IOException
  {
    // For example, id "a.b" and version "1.0.0" give features/a.b_1.0.0.jar. The base passed on is
    // the features dir's parent, with separators turned into forward slashes.
    final String strFilename = getFeaturesDirectory().getAbsolutePath() + File.separator + strId + "_"
        + strVersion + ".jar";
    return addArtifactProperties( strFilename, elemArtifacts, doc, getFeaturesDirectory().getParent().replace(
        File.separatorChar, '/' ) );
  }

  public void storeDom( final String strTargetXmlFileName, final Document doc ) throws FileNotFoundException,
  IOException
  {
    final File file = new File( strTargetXmlFileName );
    // Creates any missing parent folders so the stream can open.
    file.getParentFile().mkdirs();
    try( final FileOutputStream fos = new FileOutputStream( file ) )
    {
      storeDom( fos, doc );
    }
  }

  /**
   * Transformer errors are logged and not rethrown, so the caller gets no sign that the write
   * failed.
   */
  public void storeDom( final OutputStream os, final Document doc )
  {
    try
    {
      XMLUtils.transformDom( doc, os );
    }
    catch( final TransformerFactoryConfigurationError | TransformerException e )
    {
      logger.error( "Exception during storing xml file: " + e.getMessage(), e );
    }
  }

  /**
   * IUs named with the "OSGI." prefix give an empty string. Others return p2_bm_list as set in
   * loadIU, which may be null.
   */
  public String getP2BuildModules( IU iu )
  {
    if( iu.getName().startsWith( "OSGI." ) )
    {
      return "";
    }
    return iu.getProperty( "p2_bm_list" );
  }

  public File getFeaturesDirectory()
  {
    return featuresDirectory;
  }

  /**
   * Adds to the IU one local subrepo per directory recorded for each of its p2 build modules. IUs
   * whose name starts with "OSGI" and IUs with no p2_bm_list are left unchanged.
   */
  @SuppressWarnings("rawtypes")
  protected void extractAndLinkFeaturesBundles( IU iu, String strTargetDir )
  {
    logger.trace( "InstallationRepositoryGenerator.extractAndLinkFeaturesBundles()" );
    if( iu.getName().startsWith( "OSGI" ) )
      return;
    String strP2Bms = iu.getProperty( "p2_bm_list" );
    if( strP2Bms == null || strP2Bms.isEmpty() ) {
      logger.trace( iu.toString() + " doesn't have p2 buildmodules EXIT" );
      return;
    }
    String installDir = iu.getProperty( "installDir" );
    if( installDir == null )
    {
      logger.trace( "installDir for " + iu.toString() + " is null set it to empty string" );
      installDir = "";
    }
    // A single trailing slash is dropped so the joined path has no doubled separator.
    if( installDir.endsWith( "/" ) )
      installDir = installDir.substring( 0, installDir.length() - 1 );

    String[] arrP2s = StringUtils.extractValue( strP2Bms );
    for( String p2 : arrP2s )
    {
      //find the dir(subrepo) in which the p2_bm_list elements are located.
      // and add them to subrepos of this IU.
      Set<String> strP2Path = m_hmP2RepoPath.get( p2 );

      // Build modules absent from the map, meaning no repo pair was found in their .contents
      // files, contribute nothing.
      if( strP2Path != null )
      {
        for( String p2Repo : strP2Path )
        {
          // For example, installDir "sub/" and p2Repo "repo/a" give "<install dir>/sub/repo/a".
          // With an empty installDir the result is "<install dir>/repo/a".
          String subRepoDir;
          if( installDir.isEmpty() )
            subRepoDir = m_dirInstallDir + "/" + p2Repo;
          else
            subRepoDir = m_dirInstallDir + "/" + installDir + "/" + p2Repo;
          // Backslashes become forward slashes so Windows paths match the slash-joined form.
          subRepoDir = subRepoDir.replaceAll( "\\\\", "/" );
          logger.trace( "Adding subrepo dir " + subRepoDir + " for " + iu + " p2 = " + p2 );
          iu.addLocalSubRepo( subRepoDir );
        }
      }
    }
  }

  /**
   * Loads the IUs in the order File.list returned the names; the first failing file aborts the
   * rest with its IOException.
   */
  private void loadIUs( final String[] ius, final InstallerService installerService ) throws IOException
  {
    for( final String iu : ius )
    {
      loadIU( iu,installerService );
    }
  }
  /**
   * Reads the list under "<productKey>/props", then each listed name's value from
   * "<productKey>/props/<name>", keyed by the bare name. For example, list "a,b" with only
   * "P/props/a=1" set yields {a=1}. Names without a value are skipped.
   */
  private Properties getProductProps(final Properties prop, final String productKey )
  {
    final Properties props = new Properties();
    final String key = productKey + "/props";
    final String allProps = prop.getProperty( key ); //get props of this product
    if( allProps != null )
    {
      final String[] propsArray = StringUtils.extractValue( allProps );
      String propValue;
      for( final String p: propsArray )
      {
        final String propKey = key + '/' + p;
        propValue = prop.getProperty( propKey );
        if( propValue != null )
        {
          props.setProperty( p, propValue );
        }
      }
    }
    return props;
  }
  /**
   * The IU is stored under the product key plus ".prop", not under the file name. The file name
   * becomes the IU name instead.
   */
  private void loadIU( final String strIuPath, final InstallerService installerService ) throws IOException
  {
    logger.trace( "InstallationRepositoryGenerator.loadIU()" );
    if( strIuPath == null )
    {
      throw new IllegalArgumentException( "Input file cannot be null" );
    }
    final Properties prop = new Properties();
    final File f = new File( m_dirInstallDir, "install" + File.separator + "products" + File.separator + strIuPath );
    if( !f.exists() || !f.canRead() )
    {
      logger.error( "InstallationRepositoryGenerator.loadIU()File doesn't exists or cannot be read" );
      throw new IOException( "File cannot be read: " + f.getAbsolutePath() );
    }
    logger.trace( "Loading :" + f.getAbsolutePath() );
    final Properties propsIu = Utils.loadPropertiesAndEscapeBackslash( f );
    final PropFileParse pfp = new PropFileParse( propsIu );
    final String iuName = f.getName();
    // Only the first product the parser reports is used; a file declaring several products
    // contributes one IU.
    final String productKey = pfp.getAllProducts()[0];
    final String fullPropName = productKey + ".prop";
    logger.debug( "Gathering information for: " + fullPropName );
    if( productKey == null || productKey.isEmpty() )
    {
      logger.error( "InstallationRepositoryGenerator.loadIU()Cannot find mandatory property product" );
      return;
    }
    //1. Remove all props which have /commands/ in it
    final Enumeration<Object> enumeration = propsIu.keys();
    String key;
    while( enumeration.hasMoreElements() )
    {
      key = (String)enumeration.nextElement();
      if( key.indexOf( "/commands/" ) > -1 )
        propsIu.remove( key );
    }
    String allBms = getAllBms( propsIu, fullPropName );
    // Scans the .contents files of these build modules. As a side effect, this fills
    // m_hmP2RepoPath.
    String p2Bms = getP2Bms( StringUtils.extractValue( allBms, true ) );
    final String bmv = RepoManUtils.extractBuildNameVer( productKey );
    final String osgiVer = OsgiVersion.extract( productKey );
    final String allChildrens = pfp.getChildrens( iuName, bmv );
    prop.putAll( pfp.getAllBMSProperties( iuName, bmv ) );
    prop.putAll( pfp.getAllJarProperties( iuName, bmv ) );
    prop.putAll( getProductProps( propsIu,productKey ) );
    final String allJars = getAllJars(propsIu,productKey);
    prop.setProperty( "children", allChildrens );
    prop.setProperty( "jars", allJars );
    prop.setProperty( "group", extractGroup( fullPropName ) );
    // An explicit, non-blank p2_bm_list in the prop file replaces the list detected from .contents
    // files.
    final String strP2BmList = pfp.getProperty( productKey + "/props/p2_bm_list" );
    //Check if p2_bm_list is not null or not empty.
    if( strP2BmList != null &&!strP2BmList.trim().isEmpty() )
    {
      p2Bms = strP2BmList;
    }
    prop.setProperty( "p2_bm_list", p2Bms );
    prop.setProperty( "allBMS", allBms );
    // Read later by getDefaultRepositoryProperties as the repository's supported platforms.
    prop.setProperty( "allPlatforms", installerService.getCurrentOSPlatformString() );

    final IU iu = new IU( iuName, osgiVer, prop, fullPropName );

    // The provided-component properties are merged into the IU's own Properties after
    // construction.
    final Properties propBMs =  PropProcessor.addProvidedComponentsFromImage( fullPropName, prop, iu );
    final Properties properties = iu.getProperties();
    properties.putAll( propBMs );
    addProp( fullPropName, prop );
    addIU( fullPropName, iu, myHmIUs );
    logger.debug( "IU: " + iu.toString() );
    logger.debug( "Build Modules: " + allBms );
    if( StringUtils.isNotNullAndEmpty( p2Bms ) )
      logger.debug( "P2 build modules: " + p2Bms );
    logger.debug( "Jars: " + allJars );
    logger.debug( "==============================" );
    logger.trace( "InstallationRepositoryGenerator.loadIU()FINISHED prop.size() = " + prop.size() );
  }

  /**
   * Splits "<product>/children" with extractValue(..., true); returns an empty array when the key
   * is absent.
   */
  @SuppressWarnings("unused")
  private String[] getChildren( final Properties propFile, final String product )
  {
    final String child = propFile.getProperty( product + "/children" );
    if( child != null )
      return StringUtils.extractValue( child, true );
    return new String[0];
  }

  @SuppressWarnings("unused")
  private String getAllBms( final Properties propFile, String product )
  {
    final StringBuilder sb = new StringBuilder();
    if( product.endsWith( ".prop" ) )
      product = product.replace( ".prop", "" );
    final String[] children = getChildren( propFile, product );
    String key;
    String value;
    final Set<String> allBms = new HashSet<>();
    final int childrenLen = children.length;
    for( int i = 0; i < childrenLen; i++ )
    {
      final String child = children[i];
      key = product + "/" + child + "/children";
      value = propFile.getProperty( key );
      if( value != null && !"".equals( value ) )
      {
        // Remove trailing comma, if exists.
        if( value.endsWith( "," ) )
          value = value.substring( 0, value.length() - 1 );

        if( !allBms.contains( value ) )
        {
          allBms.add( value );
          sb.append( value ).append( ',' );
        }
      }
    }
    StringUtils.removeLastComma( sb );
    final String result = sb.toString();
    logger.trace( "ALL bms found: " + result );
    return result;
  }

  @SuppressWarnings("unused")
  private String getAllJars( final Properties propFile, String product )
  {
    final StringBuilder sb = new StringBuilder();

    if( product.endsWith( ".prop" ) )
      product = product.replace( ".prop", "" );
    final String[] children = getChildren( propFile, product );
    String key;
    String value;
    for( final String child : children )
    {
      key = product + "/" + child + "/props/jars";
      value = propFile.getProperty( key );
      if( value != null && !"".equals( value ) )
        sb.append( value ).append( ',' );
    }
    StringUtils.removeLastComma( sb );
    final String result = sb.toString();
    logger.trace( "ALL jars found: " + result );
    return result;
  }

  @SuppressWarnings("unused")
  private String getP2Bms( String[] bms ) throws IOException
  {
    logger.trace( "### Enter getP2Bms() with bms:" + Arrays.toString( bms )  + " ###" );
    final File bmsDir = new File( m_dirInstallDir, "install" + File.separator + "bms" );
    final StringBuilder allP2Bms = new StringBuilder();

    // A missing bms directory fails the whole IU load rather than yielding no p2 build modules.
    if( !bmsDir.exists() )
    {
      throw new FileNotFoundException( "Directory doesn't exist: " + bmsDir.getAbsolutePath() );
    }
    final BmContentFilter filter = new BmContentFilter( bms );
    final String[] bmFiles = bmsDir.list( filter );
    if( bmFiles == null )
    {
      logger.error( "Cannot list files in directory: " + bmsDir.getAbsolutePath() );
      throw new IOException( "Cannot list directory: " + bmsDir.getAbsolutePath() );
    }
    if( bmFiles.length > 0 )
      logger.trace( "Contents files found on the file system: " + Arrays.toString( bmFiles ) );

    Reader r;
    File f;
    for( final String bmFile : bmFiles )
    {
      f = new File( bmsDir, bmFile );
      String extractPathFromContentFile;
      final Map<String, String> tempRepoPaths = new HashMap<>(); // <repo path, content file name>
      try
      {
        r = new InputStreamReader( new FileInputStream( f ), "ISO-8859-1" );

        // Closing the BufferedReader also closes the underlying reader and stream.
        try( BufferedReader reader = new BufferedReader( r ) )
        {
          String line = reader.readLine();

          while( line != null )
          {
            if( RepoManUtils.isRepoContent( line ) )
            {
              String fileName, file;
              extractPathFromContentFile = extractPathFromContentFile(line);
              // file is content.jar or content.xml or artifacts.jar or artifacts.xml or compositeContent.xml or compositeArtifacts.xml or only path
              file = line.substring( line.lastIndexOf( '/' ) + 1 );
              //fileName is content or artifacts
              fileName = file.substring( 0, file.lastIndexOf( '.' ) );

              String tempRepoContentFileName = tempRepoPaths.get( extractPathFromContentFile );
              if( tempRepoContentFileName != null && !fileName.equals( tempRepoContentFileName ) )
              {
                // Strips an optional "#digits" suffix and ".contents", so "bmA#2.contents" becomes
                // "bmA". The name is appended once per qualifying line, so it can repeat in the
                // result.
                final String bmName = bmFile.replaceAll( "(#\\d+)?\\.contents", "" );
                allP2Bms.append( bmName ).append( ',' );
                // this path is a subrepo of the build module
                logger.trace( "extractPathFromContentFile = " + extractPathFromContentFile + " bmName = " + bmName );
                Set<String> p2Repos = m_hmP2RepoPath.get( bmName );
                if( p2Repos != null )
                  p2Repos.add(extractPathFromContentFile);
                else
                {
                  final Set<String> p2RepoSet = new HashSet<>();
                  p2RepoSet.add( extractPathFromContentFile );
                  m_hmP2RepoPath.put( bmName, p2RepoSet );
                }
              }
              // Recorded after the comparison, so the first line for a path never qualifies on its
              // own.
              tempRepoPaths.put( extractPathFromContentFile, fileName );
            }
            line = reader.readLine();
          }
        }
      }
      catch( final FileNotFoundException fnf )
      {
        logger.warn( "Cannot find file: " + f.getAbsolutePath() );
        throw fnf;
      }
      catch( final IOException e )
      {
        logger.warn("Error while reading file " + f.getAbsolutePath());
        throw e;
      }
    }
    StringUtils.removeLastComma( allP2Bms );
    final String allp2s = allP2Bms.toString();
    if( allp2s.isEmpty() )
    {
      logger.trace( "P2 build modules not found." );
    }
    else
    {
      logger.trace( "Found P2 build modules: " + allp2s );
    }
    logger.trace( "###Exit getP2Bms()###" );
    return allp2s;
  }

  /**
   * Drops a "0755 " prefix, then a trailing known repo file name. For example, "0755
   * repo/p2/content.jar" becomes "repo/p2". A line ending in none of them is returned unchanged
   * apart from the prefix.
   */
  private String extractPathFromContentFile( String line )
  {
    if(line.startsWith( "0755 " )){
      line = line.replace( "0755 ", "" );
    }
    if(line.endsWith( "/content.jar" )){
      return line.replace( "/content.jar", "" );
    }
    if(line.endsWith( "/content.xml" )){
      return line.replace( "/content.xml", "" );
    }
    if(line.endsWith( "/artifacts.jar" )){
      return line.replace( "/artifacts.jar", "" );
    }
    if(line.endsWith( "/artifacts.xml" )){
      return line.replace( "/artifacts.xml", "" );
    }
    if(line.endsWith( "/compositeContent.xml" )){
      return line.replace( "/compositeContent.xml", "" );
    }
    if(line.endsWith( "/compositeArtifacts.xml" )){
      return line.replace( "/compositeArtifacts.xml", "" );
    }
    return line;
  }
  /**
   * The result is stored as the IU's "group" property.
   */
  private String extractGroup( String fullPropName )
  {
    final String BUILD_NAME_PATTERN = "e2ei/11/[\\w-_]*[_-]+[\\d\\.-]*/([\\w\\.]*)/\\w*";
    final Pattern m_pattBuildName = Pattern.compile( BUILD_NAME_PATTERN );
    return RepoManUtils.extractRegExp( fullPropName, m_pattBuildName );
  }
  /**
   * For example, "/opt/inst" gives "localhost~~opt~inst". The root element must already carry a
   * name attribute. Backslashes are left as they are.
   */
  private void setRepoName( Document root, File dirInstallDir )
  {
    Element rootElem = root.getDocumentElement();

    Attr repoNameNode = rootElem.getAttributeNode( "name" );
    repoNameNode.setNodeValue( "localhost~" + dirInstallDir.getPath().replaceAll( "/", "~" ) );
  }

  /**
   * Prefix match, so a build module name "bmA" also accepts "bmAB.contents".
   */
  private static class BmContentFilter implements FilenameFilter
  {
    private String[] bms;

    public BmContentFilter( final String[] bms )
    {
      // The copy keeps later changes to the caller's array from affecting the filter.
      this.bms = CollectionUtils.getCopyOfArray( bms );
    }

    @Override
    public boolean accept( final File dir, final String name )
    {
      for( final String bm : bms )
      {
        if( name.startsWith( bm ) && name.endsWith( ".contents" ) )
        {
          return true;
        }
      }
      return false;
    }
  }

  private static class PropFileFilter implements FilenameFilter
  {
    @Override
    public boolean accept( final File dir, final String name )
    {
      return name.endsWith( ".prop" );
    }
  }

  /**
   * All three deletes share one try, so the first failure skips the remaining files.
   */
  private void deleteSagMetadata(){
    final Path pathInstallDir = m_dirInstallDir.toPath( );
    try{
      Files.deleteIfExists( pathInstallDir.resolve( "p2.index" ));
      Files.deleteIfExists( pathInstallDir.resolve( "sagMetadata.xml" )) ;
      Files.deleteIfExists( pathInstallDir.resolve( "sagProducts.xml" )) ;

    } catch( IOException e ){
      logger .warn( "Cannot delete file. Reason " + e.getMessage( ), e );
    }

  }
  /**
   * Stores the modification time of install/history/history.txt as epoch milliseconds under
   * "history.timestamp" in p2.index. If either file cannot be read, this logs and returns without
   * rewriting p2.index.
   */
  private void setHistoryTimestamp( File installDir )
  {

    final File p2IndexFile = new File( installDir, "p2.index" );
    final Path history = installDir.toPath( ).resolve("install").resolve("history").resolve("history.txt");
    final Properties propFile = new Properties();
    try( FileInputStream fis = new FileInputStream( p2IndexFile ) ) {
      final FileTime modfied = Files.getLastModifiedTime( history );
      final String currTs = Long.toString(modfied.toMillis()); // Epoch time in milli seconds

      propFile.load( fis );
      propFile.setProperty( "history.timestamp", currTs );
    } catch( IOException e ){
      logger.warn( "Cannot set timestamp of history file in " + p2IndexFile.getAbsolutePath(), e );
      return;
    }

    // Properties.store rewrites the whole file with a comment header, so existing keys are kept
    // but their original layout is not.
    try( final OutputStream os = new FileOutputStream( p2IndexFile ) ) {
      propFile.store( os, "Added timestamp of history file" );
    }
    catch( final IOException e )
    {
      logger.warn( "Cannot set timestamp of history file in " + p2IndexFile.getAbsolutePath(), e );
    }



  }

  @SuppressWarnings("unused")
  @Override
  protected Map<String, String> getDefaultRepositoryProperties() {
    if (myHmIUs != null && !myHmIUs.isEmpty()){
      for( final Map.Entry<String, ArrayList<IU>> e : myHmIUs.entrySet() )
      {
        if (e.getKey().endsWith("CustomInstall.prop")){
          ArrayList<IU> value = e.getValue();
          if (CollectionUtils.isNullOrEmpty(value))
            continue;
          final IU iu =  value.get( 0 );
          if (iu == null) continue;
          String[] versionParts = RepoManUtils.extractVersionStrings(iu.getVersion());
          repoReleaseVersion =versionParts[0] + '.' + versionParts[1];
          repoSupportedPlatforms = iu.getProperty("allPlatforms");
          break;
        }
      }
    }
    return super.getDefaultRepositoryProperties();
  }

  /**
   * True when the XPath matches at least one node in the document.
   */
  private boolean checkDomElementExists(Document doc, String xpath) throws XPathExpressionException {
    return RepoManUtils.searchInXmlNode (doc, xpath).getLength() > 0;
  }

}
