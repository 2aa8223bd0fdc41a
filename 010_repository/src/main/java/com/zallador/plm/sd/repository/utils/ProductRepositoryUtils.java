/*
 * Reads and reshapes the custom metadata that product installable units carry as p2 properties,
 * and runs the p2 queries that walk product dependencies. Build-module data flows from the
 * "children", "allBMS"/"allPlatforms" and "comps/<child>/..." properties through extractOsBms,
 * which yields a platform-to-BM-CSV map. That map then goes into extractBMS, which picks the
 * entries for the requested platforms. Size, jar and checksum details are read from the same
 * "comps/" property tree into BuildModuleInfo, JarInfo and ChildInfo objects. Almost every member
 * is static; the only instance state is the classifier-to-URL-template map that composeArtifactUri
 * fills to locate artifacts. The static expression templates let simple requirements be turned
 * back into version ranges.
 */
package com.zallador.plm.sd.repository.utils;

import com.zallador.plm.sd.common.BMTargetOsId;
import com.zallador.plm.sd.common.ChecksumValidator;
import com.zallador.plm.sd.common.CollectionUtils;
import com.zallador.plm.sd.common.FileUtils;
import com.zallador.plm.sd.common.StreamUtils;
import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.internal.data.BuildModuleInfo;
import com.zallador.plm.sd.repository.internal.data.ChildInfo;
import com.zallador.plm.sd.repository.internal.data.Copyright;
import com.zallador.plm.sd.repository.internal.data.IU;
import com.zallador.plm.sd.repository.internal.data.JarInfo;
import com.zallador.plm.sd.repository.internal.data.Requirement;
import com.zallador.plm.sd.repository.units.IJarInfo;
import com.zallador.plm.sd.repository.units.Product;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.ICopyright;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.ILicense;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.ITouchpointData;
import org.eclipse.equinox.p2.metadata.IUpdateDescriptor;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.metadata.expression.ExpressionUtil;
import org.eclipse.equinox.p2.metadata.expression.IExpression;
import org.eclipse.equinox.p2.metadata.expression.IExpressionFactory;
import org.eclipse.equinox.p2.metadata.expression.IMatchExpression;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;

public class ProductRepositoryUtils
{
    /**
     * Platform id for 'ALL' build module that is included in all products
     */
    private static final String	                                  BM_ALL                        = "ALL";

    /**
     * Platform keys that getBuildModulesForPlatform and prepareOsToBmsMapping treat specially: W32
     * and WNT stand in for each other on lookup, and W64 also receives the BMs of both.
     */
    private static final String	                                  BM_W32                        = "W32";
    private static final String	                                  BM_WNT                        = "WNT";
    private static final String	                                  BM_W64                        = "W64";
    /**
     * Its BMs are spread to every UNIX platform by prepareOsToBmsMapping, which then removes this
     * key.
     */
    private static final String	                                  BM_UNIX                       = "UNIX";

    public static final String	                                  FEATURES_SUBDIR               = "features";
    /**
     * Property-name suffixes used when the plain "allBMS"/"allPlatforms" keys are absent, so
     * namespaced keys such as "<id>.prop.allBMS" are found through
     * StringUtils.extractPropertyWithSuffix.
     */
    public static final String	                                  ALL_BMS_SUFFIX                = "/allBMS";
    public static final String	                                  ALL_PLATFORMS_SUFFIX          = "/allPlatforms";

    /**
     * Captures a word between two dashes in a child name; because the leading ".*" is greedy, the
     * last such segment wins, e.g. "p-W64-x" yields "W64" but "p-W64-x-y" yields "x".
     */
    public static final String	                                  OS_PLATFORM_REG_EXP           = ".*\\-([\\w]+)\\-.*";
    public static final Pattern	                                  m_pattOsPlatformExtractRegExp = Pattern.compile(OS_PLATFORM_REG_EXP);
    /**
     * Classifier-to-URL-template map, filled once by the constructor from getDefaultMappings and
     * read by composeArtifactUri; each instance holds its own map.
     */
    private HashMap<String, String>	                         m_hmRules;
    /**
     * Property key holding a product's build name version, read by getBuildNameVersion and matched
     * by the pipe query in collectRequiredProductsIus.
     */
    public static final String	                                  BMV                           = "_BMV";
    public static final String	                                  DOT_JAR                       = ".jar";
    public static final String	                                  PROP_IU_SUFFIX                = ".prop.iu";
    public static final String	                                  FEATURE_GROUP_SUFFIX          = ".feature.group";
    /**
     * Classifiers of repository index files; they have URL templates of their own and are grouped
     * by the getMetaArtifact* methods.
     */
    public static final String	                                  META_JAR_CLASSIFIER           = "meta.jar";
    public static final String	                                  META_XML_CLASSIFIER           = "meta.xml";
    public static final String	                                  ARTIFACTS_XML_CLASSIFIER      = "artifacts.xml";
    public static final String	                                  ARTIFACTS_JAR_CLASSIFIER      = "artifacts.jar";
    public static final String	                                  PROP_SUBDIR                   = "subdir";
    public static final String	                                  FILENAME                      = "sagProducts";
    /**
     * Classifiers of artifacts whose ids collide; they share URL templates with their plain
     * counterparts, and composeArtifactUri converts the id through
     * RepoUtils.convertCollidedArtifactId before filling the template.
     */
    public static final String	                                  COLLIDING_OSGI_BUNDLE_CLASSIFIER                          = "colliding.osgi.bundle";
    public static final String	                                  COLLIDING_BINARY_CLASSIFIER                               = "colliding.binary";
    public static final String	                                  COLLIDING_FEATURE_CLASSIFIER                              = "colliding.org.eclipse.update.feature";
    /**
     * CSV property listing the BMs delivered as p2 content; consulted when skipP2Bms is set and to
     * mark a BuildModuleInfo as a p2 module.
     */
    public static final String	                                  P2_BM_LIST_PROP               = "p2_bm_list";
    public static final String	                                  ALL_OS_PLATFORM               = "ALL";
    public static final String	                                  DUE_TO_HIST_PREFIX            = "e2ei,11,";

    public static final String	                                  DOT_ZIP                       = ".zip";
    /**
     * CSV of child component names; each child keys a "comps/<child>/..." property subtree.
     */
    public static final String	                                  CHILDREN_PROP_NAME            = "children";
    public static final String	                                  COMPS_PREFIX                  = "comps/";
    public static final String	                                  BMS_SUFFIX                    = "/bms";

    public static final String	                                  ARTIFACTS_JAR                 = "artifacts.jar";
    public static final String	                                  ARTIFACTS_XML                 = "artifacts.xml";
    public static final String	                                  CONTENT_XML                   = "content.xml";
    public static final String	                                  CONTENT_JAR                   = "content.jar";

    /**
     * Resource names loaded through the class loader by readUnsupportedProductsResource and
     * readProductPlatformMapping.
     */
    private static final String UNSUPPORTED_PRODUCTS_FILENAME    = "unsupportedProducts";
    private static final String PRODUCT_PLATFORM_MAPPING_FILENAME = "platformspecificproducts";
    
    /**
     * Canonical shapes of simple capability-match expressions, built once in the static block;
     * isSimpleReq and createVersionRangeFromSimpleRequirement compare a requirement's operand
     * against them with equals. Parameter 0 is the name, 1 the namespace, 2 the lower version and
     * 3 the upper version.
     */
    private static final IExpression exprAnyVer;
    private static final IExpression exprInSquares;
    private static final IExpression exprSquareOval;
    private static final IExpression exprOvalSquare;
    private static final IExpression exprInOvalBrakets;
    private static final IExpression exprEqVer;
    private static final IExpression exprGreaterEq;
    private static final IExpression exprGreater;
    /**
     * Each shape is "exists x in providedCapabilities with name == $0 and namespace == $1" plus
     * version terms. The names give the bounds: InSquares [$2,$3], SquareOval [$2,$3), OvalSquare
     * ($2,$3], InOvalBrakets ($2,$3), GreaterEq >= $2, Greater > $2, EqVer == $2, and AnyVer has
     * no version test.
     */
    static
    {
        IExpressionFactory fac = ExpressionUtil.getFactory();
        IExpression exprX = fac.variable("x");
        IExpression exprEqNspace = fac.equals(fac.member(exprX, "namespace"),
                fac.indexedParameter(1));
        IExpression exprNameEq = fac.equals(fac.member(exprX, "name"),
                fac.indexedParameter(0));
        IExpression exprXVer = fac.member(exprX, "version");
        IExpression exprVerSmall = fac.indexedParameter(2);
        IExpression exprVerEq = fac.equals(exprXVer, exprVerSmall);
        IExpression exprVerGreater = fac.greater(exprXVer, exprVerSmall);
        IExpression exprVerGreaterEq = fac.greaterEqual(exprXVer, exprVerSmall);
        IExpression exprVerBig = fac.indexedParameter(3);
        IExpression exprVerLessEqual = fac.lessEqual(exprXVer, exprVerBig);
        IExpression exprVerLess = fac.less(exprXVer, exprVerBig);

        // The capabilities of the candidate unit itself, which each shape searches with exists.
        IExpression exprProvidedCap = fac.member(fac.thisVariable(),
                "providedCapabilities");

        exprAnyVer = fac.exists(exprProvidedCap, fac
                .lambda(exprX, fac.and(exprNameEq, exprEqNspace)));
        exprEqVer = fac.exists(exprProvidedCap, fac
                .lambda(exprX, fac.and(exprNameEq, exprEqNspace, exprVerEq)));
        exprInSquares = fac.exists(
                exprProvidedCap,
                fac.lambda(
                        exprX,
                        fac.and(exprNameEq, exprEqNspace, exprVerGreaterEq,
                                exprVerLessEqual)));

        exprSquareOval = fac.exists(exprProvidedCap, fac.lambda(exprX, fac.and(
                exprNameEq, exprEqNspace, exprVerGreaterEq, exprVerLess)));
        exprInOvalBrakets = fac.exists(exprProvidedCap, fac.lambda(exprX, fac
                .and(exprNameEq, exprEqNspace, exprVerGreater, exprVerLess)));
        exprOvalSquare = fac.exists(
                exprProvidedCap,
                fac.lambda(
                        exprX,
                        fac.and(exprNameEq, exprEqNspace, exprVerGreater,
                                exprVerLessEqual)));
        exprGreaterEq = fac.exists(exprProvidedCap, fac.lambda(exprX, fac.and(
                exprNameEq, exprEqNspace, exprVerGreaterEq)));
        exprGreater = fac.exists(exprProvidedCap, fac.lambda(exprX, fac.and(
                exprNameEq, exprEqNspace, exprVerGreater)));

    }

    /**
     * Starts from the IUs in $0, matched on exact id and version, then traverses their
     * requirements transitively, keeping seen requirements in a set so each is expanded once;
     * units with id 'configure.com.sun.jersey.core' are never collected as matches.
     */
    public static final String REQUIRED_IUS_QUERY = "select(x | $0.exists(srcIu | srcIu.id == x.id && srcIu.version == x.version ) ).traverse(set(), _, { rqCache, parent | parent.requirements.unique(rqCache).collect(rc | select(iu | iu.id != 'configure.com.sun.jersey.core' && iu ~= rc)).flatten()})";

    /**
     * Same traversal, but a requirement is followed only when it has no filter or its filter
     * matches $1, the environment IU passed by collectRequiredIusWithFilter.
     */
    public static final String REQUIRED_IUS_WITH_FILTER_QUERY = "select(x | $0.exists(srcIu | srcIu.id == x.id && srcIu.version == x.version ) ).traverse(set(), _, { rqCache, parent | parent.requirements.unique(rqCache).select(rc | rc.filter == null || $1 ~= rc.filter).collect(rc | select(iu | iu.id != 'configure.com.sun.jersey.core' && iu ~= rc)).flatten()})";

    public final static Logger                                    logger                        = LoggerFactory
                                                                                                        .getLogger(ProductRepositoryUtils.class);

    /**
     * Roots are only those $0 IUs whose id ends in ".feature.group" and whose group property is
     * "true"; from there every requirement is followed transitively, with no id exclusion and no
     * filter check.
     */
    public static final String REQUIRED_FEATURE_IUS_QUERY = "select(x | x.id ~= /*.feature.group/ && (x.properties['org.eclipse.equinox.p2.type.group'] == 'true') && $0.exists(srcIu | srcIu.id == x.id && srcIu.version == x.version ) ).traverse(set(), _, { rqCache, parent | parent.requirements.unique(rqCache).collect(rc | select(iu | iu ~= rc)).flatten()})";

    /**
     * Loads the default URL templates so composeArtifactUri can be called right after
     * construction.
     */
    public ProductRepositoryUtils()
    {
        this.initializeDefaultMappings();
    }

    /**
     * Returns the raw _BMV property, or null when the unit lacks it; the unit itself must not be
     * null.
     */
    public static String getBuildNameVersion(IInstallableUnit iuProduct)
    {
        Utils.notNull(iuProduct, "iuProduct");

        return iuProduct.getProperty(BMV);
    }

    /**
     * Returns the compressed size string of build module bm for the first child whose name
     * contains "-<platform>-" or "-ALL-" and holds that property, otherwise "0". Example: child
     * "p-WNT-x", platform WNT and bm B read "comps/p-WNT-x/bms/B/compressed_size".
     */
    public static String getBMSize(IInstallableUnit iu, String bm, String platform)
    {
    	String children = iu.getProperty(CHILDREN_PROP_NAME);
    	String id = iu.getId();
    	// The id is only checked for emptiness; after stripping the suffix, an id consisting of
    	// just ".prop.iu" yields "0".
    	if( id.endsWith( PROP_IU_SUFFIX ) )
    	{
    		int idx = id.indexOf( PROP_IU_SUFFIX );
    		id = id.substring(0, idx);
    	}
    	
    	if (children == null || id.isEmpty())
    		return "0";
    	
    	// Children are split on bare commas without trimming, so a space after a comma stays part
    	// of the child name.
    	String[] childs = children.split(",");
    	String line;
    	String bmSize;
    	for( String child : childs )
    	{
    		if( child.contains( '-' + platform + '-' ) || child.contains( "-ALL-" ) )
    		{
    			line = COMPS_PREFIX + child + BMS_SUFFIX + '/' + bm +
    					"/compressed_size";
    			bmSize = iu.getProperty(line);
    			if (bmSize != null)
    				return bmSize;
    		}
    	}
    	return "0";
    }

    /**
     * Null when the jar has no size property.
     */
    public static String getJarSize(IInstallableUnit iu, String jarName)
    {
        return iu.getProperty(String.format("comps/%s/jars/props/size", jarName));
    }
    /**
     * Retrieves {@link BuildModuleInfo} object for given {@link IInstallableUnit} and given {@code buildModule} <br>
     * <i>Metadata structure for BM properties looks like:</i><br>
     * {@code comps/<component name>/bms/<build module name>/compressed_size}
     * 
     *
     */
    public static BuildModuleInfo getBuildModuleInfo(IInstallableUnit iu, String buildModule)
    {

        // Scans every property for a key ending in "<buildModule>/props". Matching is by suffix
        // only, so the first hit in the map's iteration order decides which component prefix is
        // used.
        Set<Map.Entry<String, String>> unitPropEntries = iu.getProperties().entrySet();
        for (Map.Entry<String, String> entry : unitPropEntries)
        {
            String key = entry.getKey();

            if (key.endsWith(String.format("%s/props", buildModule)))
            {
                // Dropping "/props" gives the "comps/<child>/bms/<bm>" prefix under which sizes
                // and checksums live; replace removes every occurrence, not just the trailing one.
                key = key.replace("/props", "");
                String compressedSize = iu.getProperty(String.format("%s/%s", key, "compressed_size"));
                // Missing sizes count as "0", but a present non-numeric value makes Long.parseLong
                // below throw NumberFormatException.
                compressedSize = compressedSize != null ? compressedSize : "0";

                String size = iu.getProperty(String.format("%s/%s", key, "expanded_size"));
                size = size != null ? size : "0";

                String md5 = iu.getProperty(String.format("%s/%s", key, "md5"));
                String sha256 = iu.getProperty(String.format("%s/%s", key, "sha256"));
                
                String p2Property = iu.getProperty(P2_BM_LIST_PROP);

                boolean isP2BuildModule = false;
                String p2DirName = null;

                // A BM listed in p2_bm_list is flagged as p2 content and gets a directory name
                // "<bm>_<iu version>"; for example BM "B" on version 1.0.0 gives "B_1.0.0".
                if (p2Property != null && StringUtils.convertCSVtoSet(p2Property).contains(buildModule))
                {
                    isP2BuildModule = true;
                    p2DirName = new StringBuilder(buildModule).append('_').append(iu.getVersion()).toString();
                }

                return new BuildModuleInfo(buildModule, Long.parseLong(size), Long.parseLong(compressedSize), md5, isP2BuildModule, p2DirName, sha256);

            }

        }

        // Reached only when no property key ends with the module's "/props" path.
        throw new IllegalStateException(
                String.format(
                        "Metadata is corrupted. There is missing BM data for '%s'. Broken IU: '%s_%s'",
                        buildModule,
                        iu.getId(),
                        iu.getVersion()));

    }

    /**
     * Retrieves {@link JarInfo} object for given {@link IInstallableUnit} and given {@code component}<br>
     * <i>Metadata structure for components properties looks like:</i><br>
     * {@code comps/<component name>/...}
     * 
     *
     */
    public static JarInfo getJarInfo(IInstallableUnit iu, String jarName)
    {

        String jarVersion = iu.getProperty(String.format("comps/%s/jars/props/jar_version", jarName));
        String jarSize = iu.getProperty(String.format("comps/%s/jars/props/size", jarName));
        String jarTimestamp = iu.getProperty(String.format("comps/%s/jars/props/timestamp", jarName));
        String jarType = iu.getProperty(String.format("comps/%s/jars/props/type", jarName));
        String jarMD5 = iu.getProperty(String.format("comps/%s/jars/props/md5", jarName));
        String jarSHA256 = iu.getProperty(String.format("comps/%s/jars/props/sha256", jarName));

        long lJarSize = 0;
        long lJarTs = 0;

        // Both numbers are parsed in one try, so when the size is missing or malformed the
        // timestamp stays 0 too; a missing property also lands here because Long.parseLong(null)
        // throws NumberFormatException.
        try
        {
            lJarSize = Long.parseLong(jarSize);
            lJarTs = Long.parseLong(jarTimestamp);
        }
        catch (NumberFormatException e)
        {
            // values that could not be parsed keep their initial value 0
        }
        return new JarInfo(jarName, jarVersion, lJarSize, lJarTs, jarType,jarMD5, jarSHA256);
    }
    
    /**
     * Recomputes jar details from the file on disk and keeps only the name from jarInfo; a missing
     * file returns jarInfo untouched.
     */
    public static IJarInfo getJarInfo( File location, IJarInfo jarInfo, String jarType )
    {
    	if( !location.exists() ) 
    		return jarInfo;
    	
    	String md5Sum = null, sha256 = null, jarVersion = null;
    	long timestamp = 0, fileSize = 0;
    	// Steps run in the order MD5, SHA-256, version, creation date, length. An IOException at
    	// one step leaves that value and all later ones at null or 0, and the result is still
    	// returned.
    	try
        {
            md5Sum = ChecksumValidator.calcMD5( location, true );
            sha256 = ChecksumValidator.calculateSHA256( location );
            jarVersion = getJarVersionNormalized( location );
            timestamp = FileUtils.getCreateDate( location );
            fileSize = location.length();
        }
        catch (IOException e)
        {
        	logger.warn( "Cannot generate information for " + location, e );
        }
    	
    	return new JarInfo(jarInfo.getJarName(), jarVersion, fileSize, timestamp, jarType,md5Sum, sha256);
    }

    /**
     * Retrieves {@link ChildInfo} object for given {@link IInstallableUnit} and given {@code child}
     * <i>Metadata structure for children properties looks like:</i><br>
     * {@code comps/<component name>/...}
     * 
     * @param child
     * @return
     */
    public static ChildInfo getChildInfo(IInstallableUnit iu, String child)
    {

        // The platform is the second-to-last dash-separated part, e.g. "p-WNT-x" gives "WNT"; a
        // name with no dash makes the index -1 and throws ArrayIndexOutOfBoundsException.
        String childParts[] = child.split("-");

        String platform = childParts[childParts.length - 2];

        Set<String> bms = StringUtils.convertCSVtoSet(iu.getProperty(String.format("comps/%s/bms", child)));
        // Each BM from "comps/<child>/bms" is resolved through getBuildModuleInfo, which throws
        // IllegalStateException when its data is missing.
        Set<BuildModuleInfo> buildModulesInfo = bms.stream().map((bm) -> getBuildModuleInfo(iu, bm))
                .collect(Collectors.toSet());
        return new ChildInfo(child, platform, buildModulesInfo);
    }

    /**
     * Retrieves set with {@link ChildInfo} objects for given {@link IInstallableUnit}
     * 
     * @param iu
     * @return
     */
    public static Set<ChildInfo> getChildrenInfo(IInstallableUnit iu)
    {

        // One ChildInfo per distinct name in the "children" CSV.
        Set<String> children = StringUtils.convertCSVtoSet(iu.getProperty(CHILDREN_PROP_NAME));
        return children.stream().map((child) -> getChildInfo(iu, child)).collect(Collectors.toSet());
    }
    /**
     * Lists all build modules for propIU (like AgileProjectManagerCollabEdition.prop.iu).
     * Then it checks which of these build modules are required for the required platform
     * and then returns subset of them.
     */
    public static Map<String, String> listProductBms(IInstallableUnit iuProduct,
            Set<String> hsRequiredPlatforms) throws Exception
    {
        // Builds the full platform-to-BMs map first, then narrows it to the requested platforms;
        // throws if any requested platform has no entry even after the fallbacks.
        return extractBMS(iuProduct, hsRequiredPlatforms, extractOsBms(iuProduct));
    }
    
    /**
     * Same as {@link #listProductBms(IInstallableUnit, Set)}, but the P2 Bms can be skipped
     * as they do not need to be synced.
     * 
     */
    public static Map<String, String> listProductBms(IInstallableUnit iuProduct,
            Set<String> hsRequiredPlatforms, boolean skipP2Bms) throws Exception
    {
        // The skip flag is applied only in extractOsBms here; extractBMS is reached through its
        // overload with skipP2Bms false.
        return extractBMS(iuProduct, hsRequiredPlatforms, extractOsBms(iuProduct, skipP2Bms));
    }

    /**
     * Fixed URL templates of the artifacts per classifier
     * 
     * @return
     */
    public static HashMap<String, String> getDefaultMappings()
    {

        // Returns a new map per call, so callers can change it without affecting other instances.
        // Templates use ${repoUrl}, ${subdir}, ${id} and ${version}, which composeArtifactUri
        // fills.
        HashMap<String, String> hmRules = new HashMap<String, String>();
        hmRules.put("osgi.bundle", "${repoUrl}/${subdir}/plugins/${id}_${version}.jar");
        hmRules.put("binary", "${repoUrl}/${subdir}/binary/${id}_${version}");
        hmRules.put("org.eclipse.update.feature", "${repoUrl}/${subdir}/features/${id}_${version}.jar");
        hmRules.put(COLLIDING_OSGI_BUNDLE_CLASSIFIER, "${repoUrl}/${subdir}/plugins/${id}_${version}.jar");
        hmRules.put(COLLIDING_BINARY_CLASSIFIER, "${repoUrl}/${subdir}/binary/${id}_${version}");
        hmRules.put(COLLIDING_FEATURE_CLASSIFIER, "${repoUrl}/${subdir}/features/${id}_${version}.jar");

        hmRules.put(META_XML_CLASSIFIER, "${repoUrl}/${subdir}/content.xml");
        hmRules.put(META_JAR_CLASSIFIER, "${repoUrl}/${subdir}/content.jar");

        hmRules.put(ARTIFACTS_XML_CLASSIFIER, "${repoUrl}/${subdir}/artifacts.xml");
        hmRules.put(ARTIFACTS_JAR_CLASSIFIER, "${repoUrl}/${subdir}/artifacts.jar");
        return hmRules;
    }

    private void initializeDefaultMappings()
    {

        this.m_hmRules = getDefaultMappings();
    }

    public URI composeArtifactUri(URI uriBase, IArtifactDescriptor desc) throws URISyntaxException
    {
        // When the base URI names the FILENAME .jar or .xml file itself, the file name is cut off
        // so the templates start at the containing directory.
        String strRepoUri = URIUtil.toUnencodedString(uriBase);
        // test if original URI of repository is referring to the sagProducts jar or xml file
        if (strRepoUri.endsWith(FILENAME + DOT_JAR)
                || strRepoUri
                        .endsWith(FILENAME + ".xml"))
        {
            // Falls back to a backslash when no slash exists beyond position 0; the cut is made
            // only when the separator sits past index 1.
            int iLastIndexOf = strRepoUri.lastIndexOf('/');
            if (iLastIndexOf <= 0)
            {
                iLastIndexOf = strRepoUri.lastIndexOf('\\');
            }
            if (iLastIndexOf > 1)
            {
                strRepoUri = strRepoUri.substring(0, iLastIndexOf);
            }
        }

        IArtifactKey artifactKey = desc.getArtifactKey();
        String strClassifier = artifactKey.getClassifier();
        // Unknown classifiers are fatal: the templates in use and the current call stack are
        // logged at info level before a RuntimeException is thrown.
        String strUrlTemplate = this.m_hmRules.get(strClassifier);
        if (strUrlTemplate == null)
        {
            String strMess = " CANNOT FIND URL TEMPLATE for classifier:" + strClassifier;
            logger.info("composeArtifactUri()" + strMess);
            logger.info("composeArtifactUri()m_hmRules = " + m_hmRules);
            StackTraceElement arr[] = Thread.currentThread().getStackTrace();

            for (int i = 0; i < arr.length; i++)
            {
                logger.info("composeArtifactUri()" + arr[i]);
            }

            throw new RuntimeException(strMess);
        }
        HashMap<String, String> hm = new HashMap<String, String>();
        hm.put("repoUrl", strRepoUri);
        String strId = artifactKey.getId();
        
        // Colliding classifiers carry a converted id; RepoUtils.convertCollidedArtifactId maps it
        // back before it goes into the URL.
        strId = RepoUtils.convertCollidedArtifactId( strId, strClassifier );
        
        hm.put("id", strId);
        Version version = artifactKey.getVersion();
        // Uses the version as originally written when there is one, otherwise its canonical
        // string.
        String strOriginal = version.getOriginal();
        if (StringUtils.isNullOrEmpty(strOriginal))
        {
            strOriginal = version.toString();
        }
        hm.put("version", strOriginal);
        Map<String, String> properties = desc.getProperties();
        // Descriptor properties are copied after repoUrl, id and version, so a property with one
        // of those names replaces the value in the template.
        hm.putAll(properties);
        String strSubDir = properties.get(PROP_SUBDIR);
        // subdir gets a leading slash and forward slashes, e.g. "a\b" becomes "/a/b".
        if (strSubDir != null)
        {
            if (!strSubDir.startsWith("/") && !strSubDir.startsWith("\\"))
            {
                strSubDir = '/' + strSubDir;
            }
            if (strSubDir != null)
            {
                strSubDir = strSubDir.replace("\\", "/");
                hm.put(PROP_SUBDIR, strSubDir);
            }

        }

        // Example: classifier osgi.bundle, id a.b and version 1.0 fill "plugins/a.b_1.0.jar" below
        // the repository URL and subdir; the string is then parsed and normalised.
        String ret = StringUtils.fillPlaceHolders(strUrlTemplate, hm);

        return URIUtil.fromString(ret).normalize();
    }
    
    public static Map<String, String> extractBMS(IInstallableUnit iu, Set<String> hsRequiredPlatforms,
            Map<String, String> osBms)
            throws Exception
    {
        return extractBMS(iu, hsRequiredPlatforms, osBms, false);
    }

    /**
     * For each requested platform, looks up its BM CSV in osBms with the WNT/W32/ALL fallbacks and
     * stores it under the key actually found, so asking for WNT can produce a W32 key. Missing
     * platforms are gathered and reported together in one Exception after the loop.
     */
    public static Map<String, String> extractBMS(IInstallableUnit iu, Set<String> requiredPlatforms,
        Map<String, String> osBms, boolean skipP2Bms)
        throws Exception
    {
        logger.trace("extractBMS() ENTER");

        Set<String> hsMissingPlatforms = new HashSet<String>();
        Map<String, String> hmOsBuildModules = new HashMap<String, String>();

        logger.trace("IU: " + iu + " for platforms: " + requiredPlatforms + " allBMS: " + osBms);

        for (String reqOs : requiredPlatforms)
        {
            logger.trace("Platform: " + reqOs);
            Map.Entry<String, String> bmsMap = getBuildModulesForPlatform(osBms, reqOs);
            
            if ( bmsMap == null )
            {
                hsMissingPlatforms.add(reqOs);
                continue;
            }
            
            reqOs = bmsMap.getKey();
            String strBms = bmsMap.getValue();
            String p2BmList = iu.getProperty(P2_BM_LIST_PROP);
            // With skipP2Bms, BMs named in p2_bm_list are removed unless they end in "-ANY" in any
            // letter case; the CSV is rebuilt from a set, so order and duplicates are not kept.
            if (StringUtils.isNotNullAndEmpty(p2BmList) && skipP2Bms)
            {
                Set<String> p2Bms = StringUtils.convertCSVtoSet(p2BmList);

                Set<String> bmsSet = StringUtils.convertCSVtoSet(strBms);
                for (String p2Bm : p2Bms) {
                    if (bmsSet.contains(p2Bm)) {
                        if (!p2Bm.toUpperCase().endsWith("-ANY")) {
                            bmsSet.remove(p2Bm);
                        }
                    }
                }
                
                strBms = StringUtils.convertListToCSV(bmsSet);
                

            }
            hmOsBuildModules.put(reqOs, strBms);
        }

        if (!hsMissingPlatforms.isEmpty())
        {
            throw new Exception("Product: " + iu + " is not supporting this particular platforms : "
                    + hsMissingPlatforms);
        }

        return hmOsBuildModules;
    }

    /**
     * Only one fallback is tried: WNT and W32 swap for each other, and any other platform tries
     * ALL. Example: {W32:"a"} asked for WNT returns (W32,"a"), but {ALL:"a"} asked for WNT returns
     * null.
     */
    public static Map.Entry<String, String> getBuildModulesForPlatform(Map<String, String> osBmMap, String platform)
    {
        String strBms = osBmMap.get(platform);

        if ( strBms == null )
        {
            if ( BM_WNT.equals( platform ) )
            {
                platform = BM_W32;
            }
            else if ( BM_W32.equals( platform ) )
            {
                platform = BM_WNT;
            }
            else
            {
                platform = BM_ALL;
            }
            strBms = osBmMap.get(platform);
        }

        return strBms != null ? new AbstractMap.SimpleEntry<>( platform, strBms ) : null;
    }

    /**
     * True when the URI contains one of three path fragments after its first character, or when
     * any method on the current thread's stack has a name starting with "createRepo".
     */
    public static boolean isInCreateRepo(URI uri)
    {
        String strUri = uri.toString();
        if (strUri.indexOf("/org.eclipse.equinox.p2.core/cache") > 0
                || strUri.indexOf("/data/listener_") > 0
                || strUri
                        .indexOf("/p2/org.eclipse.equinox.p2.touchpoint.eclipse/") > 0)
        {

            return true;
        }
        StackTraceElement arr[] = Thread.currentThread().getStackTrace();
        for (int i = 0; i < arr.length; i++)
        {
            if (arr[i].getMethodName().startsWith("createRepo"))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * A URI with no scheme, such as a bare path, counts as local.
     */
    public static boolean isRepoLocal(URI uri)
    {
        return uri.getScheme() == null || "file".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * True only when the remote version is strictly greater than the local one, e.g. remote 2.0.0
     * against local 1.5.0. Equal versions, missing files and unreadable manifests all give false.
     */
    public static boolean isJarFileNewer(IInstallableUnit iu, String strJar,
            File fileLocalJar,
            File remoteJar)
    {
    	// The remote version comes first from the IU's "comps/<jar>/jars/props/jar_version"
    	// property, normalised the same way as getJarVersionNormalized; the remote jar file is
    	// read only when that property is absent.
    	String strRemoteJarVersion = null;
    	if( iu != null )
    		strRemoteJarVersion = iu.getProperty(COMPS_PREFIX + strJar + "/jars/props/jar_version");
    	
        if (strRemoteJarVersion != null)
            strRemoteJarVersion = StringUtils.extractVersion(strRemoteJarVersion);

        if (strRemoteJarVersion != null)
        {
            strRemoteJarVersion = StringUtils
                    .convertVersionToOsgiWithPadding(strRemoteJarVersion);
        }

        if (strRemoteJarVersion == null)
        {
            if (FileUtils.isNullOrDoesntExist(remoteJar))
            {
                return false;
            }

            // An empty remote file counts as not newer and is not opened.
            if (remoteJar.length() == 0)
            {
                logger.debug("isJarFileExists() the file is empty return false;");
                return false;
            }

            try
            {
                strRemoteJarVersion = getJarVersionNormalized(remoteJar);
            }
            catch (Exception e)
            {
                String strMessage = "Cannot get jar Implementation-Version from file: "
                        + remoteJar.getAbsolutePath();
                Utils.logException(strMessage, e, logger);
                logger.debug("isJarFileExists( " + strMessage);
                return false;
            }
        }
        
        String strLocalJarVersion = null;
        if (FileUtils.isNullOrDoesntExist(fileLocalJar))
        {
            return false;
        }
        else
        {
            try
            {
                strLocalJarVersion = getJarVersionNormalized(fileLocalJar);
            }
            catch (Exception e)
            {
                String strMessage = "Cannot get jar Implementation-Version from file: "
                        + fileLocalJar.getAbsolutePath();
                Utils.logException(strMessage, e, logger);
                logger.debug("isJarFileExists() " + strMessage);
                return false;
            }
        }

        if (fileLocalJar != null && !fileLocalJar.exists())
        {
            return false;
        }

        if (strLocalJarVersion != null && strRemoteJarVersion != null)
        {
            Version verLocal = RepoUtils.createVersion(strLocalJarVersion);
            Version verRemote = RepoUtils.createVersion(strRemoteJarVersion);

            return verRemote.compareTo(verLocal) > 0;
        }
        return false;
    }

    /**
     * Reads the jar's implementation version, extracts the version part and pads it to OSGi form;
     * returns null when the jar declares none.
     */
    public static String getJarVersionNormalized(File jar)
            throws IOException
    {
        String jarVersion = Utils.getJarImplVer(jar);
        if (jarVersion != null)
            jarVersion = StringUtils.extractVersion(jarVersion);

        if (jarVersion != null)
        {
            jarVersion = StringUtils.convertVersionToOsgiWithPadding(jarVersion);
        }
        return jarVersion;
    }
    
    /**
     * Runs three queries as a pipe. The traversal collects what the selected products need; the
     * match query keeps units whose build name version is selected or whose build name is none of
     * the selected ones; the last step keeps only the latest version of each id.
     */
    public static IQueryResult<IInstallableUnit> collectRequiredProductsIus(
    		Collection<Product> lstProductsSelected, ProductRepository repository, IProgressMonitor mon)
    {
        IMetadataRepository repoMeta = repository.getMetadataRepository();

        // Maps each selected product's build name version to its build name; on a duplicate key
        // the first entry is kept.
        Map<String, String> bmvBuildNameMapping = lstProductsSelected.stream().map( Product::getUnit)
        		.collect(Collectors.toMap( ProductUtils::getBuildNameVersion,
        		                           ProductUtils::getBuildName,
        		                           (oldKey, newkey) -> oldKey));

        IRequirement roots[] = new IRequirement[] { MetadataFactory
                .createRequirement(IInstallableUnit.NAMESPACE_IU_ID,
                        "*" + PROP_IU_SUFFIX, null, null, false, false) };

        // The traversal follows only requirements with min '1' whose filter is absent or matched
        // by $2, the repository's platform filter, so optional requirements are not expanded.
        String strQuery = "select(x | $0.exists(srcIu | srcIu.id == x.id && srcIu.version == x.version ))"
        		+ ".traverse(set(), _, { rqCache, parent | "
        		+ "parent.requirements.unique(rqCache).select(rc | rc.min == '1' && (rc.filter == null || $2 ~= rc.filter)).collect(rc | select(iu | iu ~= rc))"
        		+ ".flatten()" + "})";
        
        // Keeps an IU if its _BMV value is one of the selected ones, or if its buildName matches
        // none of the selected names.
        String matchQueryString = "select( x | $1.exists(v | x.properties[$0] == v) || !$3.exists(v | x.properties[$2] == v))";
        
        IQuery<IInstallableUnit> requiredUnitsQuery =
        		QueryUtil.createQuery(strQuery, lstProductsSelected, roots, RepoUtils.generateIIUFilterBasedOnPlatform(repository.getPlatform()));
        
        IQuery<IInstallableUnit> matchQuery = 
        		QueryUtil.createQuery(matchQueryString, BMV, bmvBuildNameMapping.keySet().toArray(), "buildName", bmvBuildNameMapping.values().toArray());
        
        // Order matters: latest-version selection runs last, so it picks only among units that
        // already passed the build-name check.
        IQuery<IInstallableUnit> pipedQuery = QueryUtil.createPipeQuery(Arrays.asList(requiredUnitsQuery, matchQuery, QueryUtil.createLatestIUQuery()));

        return repoMeta.query(pipedQuery, mon);
    }
    
    /**
     * Traverses requirements from the given IUs, matched on exact id and version, and returns
     * every unit reached.
     */
    public static IQueryResult<IInstallableUnit> collectRequiredPropIus(Collection<IInstallableUnit> lstProductsSelected,
            IMetadataRepository repoMeta, IProgressMonitor mon)
    {

        IRequirement roots[] = new IRequirement[1];
        roots[0] = MetadataFactory.createRequirement(
                IInstallableUnit.NAMESPACE_IU_ID,
                "*" + PROP_IU_SUFFIX, null, null, false, false);

        String strQuery = "select(x | $0.exists(srcIu | srcIu.id == x.id && srcIu.version == x.version )).traverse(set(), _, { rqCache, parent | "
                + "parent.requirements.unique(rqCache).select(rc | rc.filter == null || $1 ~= rc.filter).collect(rc | select(iu | iu ~= rc))"
                + ".flatten()" + "})";

        // does not take platform into account
        return repoMeta.query(QueryUtil.createQuery(strQuery, lstProductsSelected,
                roots), mon);
                
    }

    /**
     * Collects all prop IUs which, directly or transitively, require any of the given {@code productIus}.
     * 
     * @param productIus prop IUs whose dependent prop IUs are collected
     * @param mon
     * @return
     */
    public static IQueryResult<IInstallableUnit> collectAllDependentPropIus(
            Collection<IInstallableUnit> productIus, IMetadataRepository metadataRepository,
            IProgressMonitor mon)
    {
        // 1) selects the prop IUs, other than the given ones, which require one of the given prop IUs
        // 2) then traverses recursively to the prop IUs which require an already selected one

        String query = "select (iu | iu.id ~= /*" + PROP_IU_SUFFIX + "/ && "
                + "!$0.exists(unit | unit.id == iu.id && unit.version == iu.version) && "
                + "iu.requirements.exists(rc | "
                + "everything.exists(x | x.id ~= /*" + PROP_IU_SUFFIX + "/ && "
                + "$0.exists(unit | x ~= rc && x.id == unit.id && x.version == unit.version))))"
                + ".traverse(parent | " + "select (iu | iu.id ~= /*" + PROP_IU_SUFFIX
                + "/" +
                "&& iu.id != parent.id && " +
                "iu.requirements.exists(rc | " +
                "everything.exists(x | " +
                "x.id ~= /*" + PROP_IU_SUFFIX + "/" +
                "&& x ~= rc && " +
                "x.id == parent.id && x.version == parent.version))))";

        // The given prop IUs are excluded by the first select, so the result holds only their
        // dependents.
        return metadataRepository.query(
                QueryUtil.createQuery(query,
                        productIus.toArray(new IInstallableUnit[productIus.size()])),
                mon);

    }

    /**
     * Matches by id only, so every version of each listed id is returned.
     */
    public static IQueryResult<IInstallableUnit> getInstallableIUs(
            Collection<String> ius, IMetadataRepository repoMeta,
            IProgressMonitor mon)
    {

        String strQ = "select(x | $0.exists(srcId | srcId == x.id ) )";

        return repoMeta.query(QueryUtil.createQuery(strQ, ius), mon);
    }

    /**
     * Exact id-and-version matches of lstSrcIus, with no traversal.
     */
    @SuppressWarnings("unchecked")
    public static IQueryResult<IInstallableUnit> queryIus(IQueryable<IInstallableUnit> queryable, Collection<IInstallableUnit> lstSrcIus,
            IProgressMonitor mon)
    {

        String strQ = "select(x | $0.exists(srcIu | srcIu.id == x.id && srcIu.version == x.version ) )";

        return queryable.query(QueryUtil.createQuery(strQ, lstSrcIus),
                mon);
    }

    /**
     * Builds a new unit with strId, taking everything else from iu, including version, properties
     * and filter; the source unit is not changed.
     */
    public static IInstallableUnit cpIu(IInstallableUnit iu, String strId)
    {
        MetadataFactory.InstallableUnitDescription iudesc = new MetadataFactory.InstallableUnitDescription();

        iudesc.setId(strId);
        iudesc.setVersion(iu.getVersion());
        iudesc.addProvidedCapabilities(iu.getProvidedCapabilities());
        iudesc.addRequirements(iu.getRequirements());
        Collection<ITouchpointData> lstTouchpointData = iu.getTouchpointData();
        for (ITouchpointData obj : lstTouchpointData)
        {
            iudesc.addTouchpointData(obj);
        }
        iudesc.setTouchpointType(iu.getTouchpointType());
        iudesc.setMetaRequirements(iu.getMetaRequirements().toArray(new IRequirement[0]));
        iudesc.setArtifacts(iu.getArtifacts().toArray(new IArtifactKey[0]));
        iudesc.setCopyright(iu.getCopyright());
        iudesc.setLicenses(iu.getLicenses().toArray(new ILicense[0]));
        iudesc.setFilter(iu.getFilter());
        iudesc.setSingleton(iu.isSingleton());

        Map<String, String> properties = iu.getProperties();

        for (Map.Entry<String, String> entry : properties.entrySet())
        {
            String strKey = entry.getKey();
            String strVal = entry.getValue();
            iudesc.setProperty(strKey, strVal);
        }

        iudesc.setUpdateDescriptor(iu.getUpdateDescriptor());

        return MetadataFactory.createInstallableUnit(iudesc);
    }

    /**
     * Returns null for expressions that are not one of the simple shapes. Parameters follow the
     * static shapes: index 2 holds the lower version and index 3 the upper.
     */
    public static VersionRange createVersionRangeFromSimpleRequirement(IMatchExpression<IInstallableUnit> matchExp)
    {
        if (isSimpleReq(matchExp))
        {
            int index = 2;

            IExpression expr = ExpressionUtil
                    .getOperand(matchExp);
            Object[] arrParams = matchExp.getParameters();
            // Fewer than three parameters means no version term, as in the AnyVer shape, which
            // gives an empty range.
            if (arrParams.length < 3)
            {
                return VersionRange.emptyRange;
            }

            Version verSmall = (Version) arrParams[index];

            // With only a lower bound, EqVer gives [v,v]; otherwise the upper bound is
            // Version.MAX_VERSION, included, and the lower bound is inclusive only for GreaterEq,
            // e.g. Greater with 1.0 gives (1.0, MAX].
            if (arrParams.length < 4)
            {
                if (expr.equals(exprEqVer))
                {
                    return new VersionRange(verSmall, true, verSmall, true);
                }

                return new VersionRange(verSmall,
                        expr.equals(exprGreaterEq), Version.MAX_VERSION, true);
            }
            index = 3;
            Version verBig = (Version) arrParams[index];

            // With both bounds, inclusivity follows the shape: SquareOval with 1.0 and 2.0 gives
            // [1.0,2.0), and InOvalBrakets gives (1.0,2.0).
            return new VersionRange(verSmall, expr.equals(exprInSquares)
                    || expr.equals(exprSquareOval), verBig, expr.equals(exprInSquares)
                    || expr.equals(exprOvalSquare));
        }
        return null;
    }

    /**
     * True when the operand equals one of the eight prebuilt shapes.
     */
    public static boolean isSimpleReq(IMatchExpression<IInstallableUnit> matchExpression)
    {
        IExpression expr = ExpressionUtil
                .getOperand(matchExpression);
        return expr.equals(exprAnyVer) || expr.equals(exprInSquares)
                || expr.equals(exprSquareOval) || expr.equals(exprOvalSquare)
                || expr.equals(exprInOvalBrakets) || expr.equals(exprEqVer)
                || expr.equals(exprGreaterEq) || expr.equals(exprGreater);
    }

    public static IInstallableUnit convertIUToP2(IInstallableUnit iu)
    {
        if (!(iu instanceof IU))
        {
            return iu;
        }
        MetadataFactory.InstallableUnitDescription uDesc = new MetadataFactory.InstallableUnitDescription();
        uDesc.setId(iu.getId());

        uDesc.setArtifacts(iu.getArtifacts().toArray(
                new IArtifactKey[iu.getArtifacts().size()]));
        if(iu.getCopyright() != null){
        ICopyright cr = iu.getCopyright();
        uDesc.setCopyright(MetadataFactory.createCopyright(cr.getLocation(), cr.getBody()));
        }
        ILicense[] licenses = iu.getLicenses().toArray(
                new ILicense[iu.getLicenses().size()]);
        ILicense[] licensesP2 = new ILicense[licenses.length];
        for (int i = 0; i < licenses.length; i++)
        {
            licensesP2[i] = MetadataFactory.createLicense(licenses[i].getLocation(),
                    licenses[i].getBody());
        }

        uDesc.setLicenses(licensesP2);
        uDesc.setMetaRequirements(convertReqiurementsToP2(iu.getMetaRequirements()));
        uDesc.setRequirements(convertReqiurementsToP2(iu.getRequirements()));

        if (iu.getTouchpointType() != null)
        {
            uDesc.setTouchpointType(MetadataFactory.createTouchpointType(
                    iu.getTouchpointType().getId(), iu.getTouchpointType().getVersion()));
        }

        if (iu.getTouchpointData() != null)
        {
            for (ITouchpointData tpd : iu.getTouchpointData())
            {
                uDesc.addTouchpointData(tpd);
            }
        }

        uDesc.setVersion(iu.getVersion());
        IProvidedCapability[] provCapab = iu.getProvidedCapabilities().toArray(
                new IProvidedCapability[iu.getProvidedCapabilities().size()]);
        IProvidedCapability[] provCapabP2 = new IProvidedCapability[provCapab.length];
        for (int i = 0; i < provCapab.length; i++)
        {
            provCapabP2[i] = MetadataFactory
                    .createProvidedCapability(provCapab[i].getNamespace(),
                            provCapab[i].getName(), provCapab[i].getVersion());
        }
        uDesc.setCapabilities(provCapabP2);

        uDesc.setSingleton(iu.isSingleton());
        IUpdateDescriptor updDescr = iu.getUpdateDescriptor();
        // If building the update descriptor throws, the unit is created without one.
        if (updDescr != null)
        {
            try
            {
                uDesc.setUpdateDescriptor(MetadataFactory.createUpdateDescriptor(
                        updDescr.getIUsBeingUpdated(), updDescr.getSeverity(),
                        updDescr.getDescription(), updDescr.getLocation()));
            }
            catch (Exception e)
            {
                e.getMessage();
            }
        }

        return MetadataFactory.createInstallableUnit(uDesc);
    }

    /**
     * Converts each requirement in iteration order; an empty collection gives an empty array.
     */
    public static IRequirement[] convertReqiurementsToP2(Collection<IRequirement> reqs)
    {
        ArrayList<IRequirement> p2Reqs = new ArrayList<IRequirement>();
        for (IRequirement req : reqs)
        {
            p2Reqs.add(convertReqiurementToP2(req));
        }
        return p2Reqs.toArray(new IRequirement[p2Reqs.size()]);
    }

    /**
     * Internal Requirement objects are rebuilt through MetadataFactory from namespace, name,
     * range, min, max and greedy; other implementations are returned unchanged.
     */
    public static IRequirement convertReqiurementToP2(IRequirement req)
    {
        IRequirement ret;

        if (req instanceof Requirement)
        {
            Requirement internalReq = (Requirement) req;
            String namespace = internalReq.getNamespace();
            String name = internalReq.getName();
            VersionRange range = internalReq.getVersionRange();

            ret = MetadataFactory.createRequirement(namespace, name, range, null,
                    req.getMin(), req.getMax(), req.isGreedy());
        }
        else
        {
            ret = req;
        }

        return ret;
    }

    /**
     * <pre>
     * select(x | $0.exists(srcIu | srcIu.id == x.id && srcIu.version == x.version ) ).
     *          traverse(set(), _, { rqCache, parent | parent.requirements.unique(rqCache)
     *          .collect(rc | select(iu | iu.id != 'configure.com.sun.jersey.core' && iu~= rc)).flatten()})
     * 
     * </pre>
     * 
     * @param lstProductIus
     * @param mon
     * @return
     */
    public static IQueryResult<IInstallableUnit> collectRequiredIus(IQueryable<IInstallableUnit> queryable, 
    		Collection<IInstallableUnit> lstProductIus, IProgressMonitor mon)
    {

		// The product IUs become $0 of REQUIRED_IUS_QUERY.
		return queryable.query(QueryUtil.createQuery(REQUIRED_IUS_QUERY, lstProductIus),
				mon);
    }

    /**
     * envIU becomes $1, against which each requirement filter is evaluated; the query result is
     * returned as a set.
     */
    @SuppressWarnings("unchecked")
    public static Set<IInstallableUnit> collectRequiredIusWithFilter( IQueryable<IInstallableUnit> queryable,
            Collection<IInstallableUnit> productIus, IU envIU, IProgressMonitor mon )
    {
        return queryable.query( QueryUtil.createQuery( REQUIRED_IUS_WITH_FILTER_QUERY, productIus,
        		envIU ),
                mon ).toSet();

    }

    /**
     * Creates a temp directory, builds a provisioning agent rooted at it and hands the directory
     * back through arrAgentTempDir[0], so the caller must pass an array with at least one element.
     * Returns null without touching the array when no directory is created.
     */
    public static IProvisioningAgent createTempAgent(File[] arrAgentTempDir,
            IProvisioningAgentProvider agentProvider) throws ProvisionException,
                    IOException
    {

        final String strPrefix = "sag";
        final String strSuffix = "_tmp";

        File fileTmp = FileUtils.createTempDir(strPrefix, strSuffix);
        if (fileTmp == null)
            return null;

        IProvisioningAgent agent = agentProvider.createAgent(fileTmp.toURI());

        // mark all files for deletion
        markAllRecourseDeleteOnExit(fileTmp);

        arrAgentTempDir[0] = fileTmp;

        return agent;
    }

    /**
     * Registers the directory before its contents; the JVM deletes registered files in reverse
     * order, so children go first and the directory last. Only files present at call time are
     * registered.
     */
    private static void markAllRecourseDeleteOnExit(File dir)
    {
        if (dir == null)
        {
            return;
        }
        dir.deleteOnExit();
        File[] objFiles = dir.listFiles();
        if (objFiles == null)
        {
            return;
        }

        for (int i = 0; i < objFiles.length; i++)
        {
            File objFile = objFiles[i];
            if (objFile.isDirectory())
            {
                markAllRecourseDeleteOnExit(objFile);
            }
            else
            {
                objFile.deleteOnExit();
            }
        }
    }

    /**
     * Calls a public no-argument method by name through reflection; any reflection failure,
     * including an exception thrown inside the method, is logged and yields null.
     */
    public static Object callInternalMethod(String strMethodName,
            Object objMethodHolder)
    {
        try
        {
            Method method = objMethodHolder.getClass()
                    .getMethod(strMethodName);

            return method.invoke(objMethodHolder);
        }
        catch (SecurityException | NoSuchMethodException
                | IllegalArgumentException | IllegalAccessException
                | InvocationTargetException e)
        {
            Utils.logException("Cannot " + strMethodName + " from "
                    + objMethodHolder.getClass()
                            .getName()
                    + " object", e);
        }
        return null;
    }

    /**
     * A result that is not a String throws ClassCastException, which is not caught.
     */
    public static String getNameSpace(IRequirement requirement)
    {

        return (String) callInternalMethod("getNamespace", requirement);
    }

    public static String getName(IRequirement requirement)
    {

        return (String) callInternalMethod("getName", requirement);
    }

    /**
     * Calls "getRange" and returns its string form, or null when the call failed or returned null.
     */
    public static String getVersionRange(IRequirement requirement)
    {

        VersionRange range = (VersionRange) callInternalMethod("getRange",
                requirement);

        return range != null ? range.toString() : null;
    }

    public static Map<String, String> extractOsBms(IInstallableUnit iu)
    {
        return extractOsBms(iu, false);
    }
    
    /**
     * Extracts os/platform bms for a component.
     * 
     * @param iu
     * @param skipP2Bms
     *            if skipP2Bms is true, all p2 Bms should be excluded from osBms list
     * @return
     */
    public static Map<String, String> extractOsBms(IInstallableUnit iu, boolean skipP2Bms)
    {
        // Without a "children" property the empty map is returned directly and
        // prepareOsToBmsMapping is skipped.
        Map<String, String> hmIuSupportedOsBms = new HashMap<String, String>();
        // platforms for the IU
        //e.g. comps/AgileBasicsCollabEdition_WNT-any-any_15.0.0.1-20160106_1120-Build40021/bms
        String strChildren = iu.getProperty(CHILDREN_PROP_NAME);
        if (strChildren == null)
        {
            return hmIuSupportedOsBms;
        }
        StringBuilder sbAllBms = new StringBuilder();
        Map<String, String> props = iu.getProperties();
        // extractAllBms fills sbAllBms, already without p2 BMs when skipping, and reports whether
        // the unit lists any BMs at all. If it does, the platform map comes from the BM names
        // instead of from the children.
        boolean booFoundAllBms = extractAllBms(iu, sbAllBms, props, skipP2Bms);
        String strAllBms = sbAllBms.toString();

        if (booFoundAllBms)
        {
            /**
             * There are properties in products provided by SPM which have the following format:
             * <ObjectPath-1><BM_NAME-1>,<ObjectPath-2><BM_NAME-2>,<ObjectPath-3><BM_NAME-3>....... that refer to all build modules
             * of the product that can be installed. Example:
             * 
             * <pre>
             * adabas.adacmd.15.0.linux_x86_64_GNU62,ADABAS-ADACMD_Adabas-adacmd_15.0.0.2-20161205_1630_linux_x86_64_15894,ADABAS-WIN_adabas_15.0.0.2-20160923_0900_NT_14329
             * </pre>
             */
            
            hmIuSupportedOsBms = extractAllPlatforms(props, strAllBms);
            
        }
        else
        {
            // Each child whose name yields a platform through the regex contributes its
            // "comps/<child>/bms" CSV; children without a dash-bounded segment are skipped.
            for (String strChild : strChildren.trim()
                    .split(","))
            {

                Matcher matcher = m_pattOsPlatformExtractRegExp.matcher(strChild);

                if (matcher.find())
                {
                    String strOsBms = iu.getProperty("comps/" + strChild + "/bms");
                    // The fallback is the all-BMs string, which is empty in this branch because no
                    // BMs were listed.
                    strOsBms = strOsBms != null ? strOsBms : strAllBms;
                    boolean isOsgiPlatformIu = "OSGI.prop.iu".equals(iu.getId());
                    String strOs = matcher.group(1);

                    // Several children can share a platform; processNonrepeatedBms merges the new
                    // CSV with whatever is already stored for that platform.
                    String[] arrOsBms = StringUtils
                            .trimWhiteSpaces(processNonrepeatedBms(strOsBms, hmIuSupportedOsBms.get(strOs)))
                            .split(",");

                    String[] arrP2Bms = StringUtils
                            .trimWhiteSpaces(iu.getProperty(P2_BM_LIST_PROP))
                            .split(",");

                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < arrOsBms.length; i++)
                    {
                        // A BM counts as p2 when p2_bm_list holds it. For the unit "OSGI.prop.iu"
                        // only list entries starting with "BM_Repository" count, and a matching
                        // entry without that prefix ends the search with isP2Bm false.
                        boolean isP2Bm = false;
                        String osBm = arrOsBms[i];
                        if (!"".equals(osBm))
                        {
                            for (int j = 0; j < arrP2Bms.length; j++)
                            {
                                String p2Bm = arrP2Bms[j];
                                if ("".equals(p2Bm))
                                {
                                    // can happen in case of redundant commas
                                    continue;
                                }
                                else if (p2Bm.equals(osBm)
                                        && (!isOsgiPlatformIu || p2Bm
                                                .startsWith("BM_Repository")))
                                {
                                    isP2Bm = true;
                                    break;
                                }
                                else if (p2Bm.equals(osBm) && isOsgiPlatformIu)
                                {
                                    break;
                                }
                            }

                            // P2 BMs are dropped only when skipP2Bms is set; empty entries are
                            // never kept.
                            if (!skipP2Bms || (skipP2Bms && !isP2Bm))
                            {
                                builder.append(osBm)
                                        .append(',');
                            }
                        }
                    }

                    if (builder.length() > 0)
                    {
                        // Removes the trailing comma left by the loop.
                        builder.setLength(builder.length() - 1);
                    }

                    hmIuSupportedOsBms.put(strOs, builder.toString());
                }
            }
        }
        // The final step adds derived platforms: W64 also gets the W32 and WNT BMs, and the ALL
        // and UNIX entries are spread out to other platforms.
        return prepareOsToBmsMapping(hmIuSupportedOsBms);
    }
    
    /**
     * Derives each BM's platform from its name and groups the BMs per platform; platforms listed
     * in allPlatforms with no BM get "".
     */
    private static Map<String, String> extractAllPlatforms(Map<String, String> props, String strAllBms)
    {
        
        String strAllPlatforms = props.get("allPlatforms");
        
        if ( strAllPlatforms == null )
        {
            strAllPlatforms = StringUtils.extractPropertyWithSuffix(props,
                ALL_PLATFORMS_SUFFIX);
        }
        Map<String, String> tempOsBms = new HashMap<String, String>();

        // case for such scenario:
        // for OS platform W32 we have msvcrt.core.15.0.0.1-1184.prop->bms/W32/compressed_size=11282242
        // and for WNT we have msvcrt.core.15.0.0.1-1184.prop->allBMS=msvcrt.core.15.0.0.1-1184
        if (strAllBms.isEmpty() && strAllPlatforms != null)
        {
            // Example: allPlatforms "W32,WNT" with no BMs gives {W32:"", WNT:""}.
            for (String strPlatform : strAllPlatforms.split(","))
            {
                tempOsBms.put(strPlatform, strAllBms);
            }
            return tempOsBms;
        }

        String[] allBms = strAllBms.split(",");
        
        for (String bm : allBms)
        {
            if (bm.isEmpty())
                continue;
            // The platform is the text between the last two dashes, e.g. "core-W64-7" gives "W64";
            // a BM name without a dash makes substring throw StringIndexOutOfBoundsException.
            String partialString = bm.substring(0, bm.lastIndexOf('-'));
            String platform = partialString.substring(partialString.lastIndexOf('-') + 1);
            String value = bm;
            
            // BMs for the same platform are appended in list order, separated by commas.
            if (tempOsBms.containsKey(platform))
            {
                String alreadyAddedBms = tempOsBms.get(platform);

                if (alreadyAddedBms != null && !alreadyAddedBms.trim()
                    .isEmpty())
                {
                    value = alreadyAddedBms + ',' + bm;
                }
            }
            
            tempOsBms.put(platform, value);
        }

        // check for platforms without BM
        if (strAllPlatforms != null)
        {
            for (String platform : strAllPlatforms.split(","))
            {
                if (!tempOsBms.containsKey(platform))
                {
                    tempOsBms.put(platform, "");
                }
            }
        }
        return tempOsBms;
    }
    
    
    /*
     * Processes input map containing platform to BM mapping and returns reformatted map which must be used by the shell.
     * Generally speaking, it creates platforms that are not explicitly specified in the metadata.
     */
    private static Map<String, String> prepareOsToBmsMapping(Map<String, String> tempOsBms)
    {
        // Works on a copy, so the input map is left as is.
        Map<String, String> mapping = new HashMap<>(tempOsBms);
        
        // W64 absorbs the W32 BMs, then the WNT ones; each merge passes through a set, which
        // removes duplicates but does not keep order. Example: {W32:"a", W64:"b,a"} leaves W64
        // with a and b once each.
        if (mapping.containsKey(BM_W64))
        {
            if (mapping.containsKey(BM_W32))
            {
                String constructedBmValue = constructBmValue(mapping.get(BM_W32), mapping.get(BM_W64));
                mapping.put(BM_W64, StringUtils.convertListToCSV(StringUtils.convertCSVtoSet(constructedBmValue)));
            }
            
            if (mapping.containsKey(BM_WNT))
            {
                String constructedBmValue = constructBmValue(mapping.get(BM_WNT), mapping.get(BM_W64));
                mapping.put(BM_W64, StringUtils.convertListToCSV(StringUtils.convertCSVtoSet(constructedBmValue)));
            }
        }
        
        // ALL is removed and its BMs appended to every remaining platform, including W64 after its
        // merge. If ALL was the only key, each supported platform gets exactly ALL's list.
        // Example: {ALL:"x", W32:"a"} becomes {W32:"a,x"}.
        String allValue = mapping.get(BM_ALL);
        if ( allValue != null )
        {
            mapping.remove( BM_ALL );
            
            if (mapping.isEmpty())
            {
                // only 'ALL' was mapped - map its BMs to every supported platform
                for (String platform : Utils.getSupportedPlatforms())
                {
                    mapping.put( platform, allValue );
                }
            }
            else
            {
                // Replacing the values of existing keys during entrySet iteration makes no
                // structural change to the map, so the iteration stays valid.
                for (Map.Entry<String, String> entry : mapping.entrySet())
                {
                    mapping.put( entry.getKey(), constructBmValue( allValue, entry.getValue() ));
                }
            }
        }
        
        // UNIX is handled after ALL, so each UNIX platform ends up with its own BMs, then ALL's,
        // then UNIX's. If only UNIX is left after ALL is removed, UNIX's list already contains
        // ALL's BMs when it is copied to every UNIX platform.
        String unixValue = mapping.get(BM_UNIX);
        if (unixValue != null)
        {
            mapping.remove(BM_UNIX);
            
            if (mapping.isEmpty())
            {
                // only 'UNIX' was mapped - map its BMs to every supported UNIX platform
                for (String platform : Utils.getSupportedPlatforms())
                {
                    if (BMTargetOsId.isUNIX(platform))
                    {
                        mapping.put(platform, unixValue);
                    }
                }
            }
            else
            {
                for (Map.Entry<String, String> entry : mapping.entrySet())
                {
                    String key = entry.getKey();
                    if (BMTargetOsId.isUNIX(key))
                    {
                        mapping.put(key, constructBmValue(unixValue, entry.getValue()));
                    }
                }
            }
        }
        
        return mapping;
    }
    
    /*
     * Concatenates two strings into CSV format. If current value is not empty - new value will be appended at the end,
     * otherwise returned string will contain new value only.
     */
    public static String constructBmValue(String newValue, String currentValue)
    {
        // Example: ("a","b") gives "b,a" and ("a","  ") gives "a"; an empty newValue returns
        // currentValue unchanged, even when that is null.
        if (StringUtils.isNullOrEmpty(newValue))
        {
            return currentValue;
        }
        return (currentValue != null && !currentValue.trim().isEmpty()) ?
               currentValue + ',' + newValue :
               newValue;
    }

    /**
     * Returns strOsBms unchanged when merging it with bmsForOs gives the same CSV string;
     * otherwise returns a CSV built from the merged set, so BMs from earlier children on the same
     * platform are kept.
     */
    private static String processNonrepeatedBms(String strOsBms, String bmsForOs)
    {
        Set<String> bmsSet = StringUtils.convertCSVtoSet(bmsForOs);

        bmsSet.addAll(StringUtils.convertCSVtoSet(strOsBms));

        String storedBMS = StringUtils.convertListToCSV(bmsSet);

        if (storedBMS != null && !storedBMS.isEmpty() && !storedBMS.equals(strOsBms))
        {
            String[] aStoredBms = storedBMS.split(","); // the already stored BMs merged with the new ones
            String[] aStrOsBms = strOsBms.split(","); // the WNT,W32,W64,LRX specific CSV strings

            StringBuilder newBms = new StringBuilder();

            // store all available BMs in the buffer
            for (String storedBM : aStoredBms)
            {
                newBms.append(storedBM)
                        .append(',');
            }

            // check if it exists
            for (String string : aStrOsBms)
            {
                if (newBms.indexOf(string) == -1)
                { // missing
                    newBms.append(',');
                }
            }

            StringUtils.removeLastComma(newBms);

            // return the new value
            strOsBms = newBms.toString();
        }
        return strOsBms;
    }

    /**
     * As a workaround the WuC puts the <br>
     * p2 properties in their own namespace due to properties conflicts when <br>
     * both IUs have properties with the same name but with different values.<br>
     * Example:<br>
     * prop.iu1Id allBMS=MSVCRT .prop.iu1Version;id=bms.core .version=15.0.0.0-1952 and
     * prop.ux.iu1Id allBMS=MSVCRT .prop.ux.iu1Version;id=bms.core .version=15.0.0.1-15753<br>
     * prop.iu2Id allBMS=MSVCRT .prop.iu2Version;id=bms .version=15.0.0.0-12345<br>
     * prop.ux.iu2Id allBMS=MSVCRT .prop.ux.iu2Version;id=bms .version=15.0.0.1-56789<br>
     * Every key is transformed to prop.ux.<key> in case this key-value property <br>
     * would cause value conflict.<br>
     * 
     * e.g. prop.ux.allBMS=MSVCRT .prop.ux.iu1Version;id=bms.core
     * .version=15.0.0.1-15753;MSVCRT .prop.ux.iu2Version;id=bms .version=15.0.0.1-56789"
     * <p/>
     * <i> This method detects the following properties related to build modules taking into account properties namespaces prop.iuId,
     * prop.ux.iuId</i><br>
     * <code>with suffix /allBMS and computes the list of build modules with the following format: "bm.id;bm.version,bm2.id;bm2.version, ..."</code>
     * <p/>
     * IU may look like:
     * 
     * <pre>
     * &lt;update id="IBIS-LuwPlatformUnix_p2_bm_list" range="[15.0.0.1.20160309-0743-9337,15.0.0.1.20160309-0743-9337)" description="obsoletes" severity="0"/&gt;
     * &lt;properties size="20"&gt;
     * &lt;property name="allBMS" value="connect.zapicro.linuxL64_NGO42,connect.zapicro.linuxL64_x86_64_15.0.0.0_664,connect.zapicro.linux_x86_64_15.0.0.0_772"/&gt;
     * &lt;property name="md5" value="0"/&gt;
     * &lt;property name="IBIS-LuwPlatformUnix.prop.ux.allBMS" value="connect.zapicro.linuxL64_NGO42,connect.zapicro.linuxL64_x86_64_15.0.0.0_664,connect.zapicro.linux_x86_64_15.0.0.0_772"/&gt;
     * &lt;property name="IBIS-LuwPlatformUnix.prop.ux.allPlatforms" value="LINUXL64,linux_x86_64"/&gt;
     * &lt;property name="allPlatforms" value="WNT,LINUXL64,linux_x86_64,AIX3264"/&gt;
     * &lt;property name="size" value="0"/&gt;
     * &lt;property name="IBIS-LuwPlatformUnix.prop.allBMS" value="connect.zapicro.linuxL64_NGO42,connect.zapicro.linuxL64_x86_64_15.0.0.0_664,connect.zapicro.linux_x86_64_15.0.0.0_772,connect.zapicro.aix3264_NGO42,connect.zapicro.aixrios64_NGO42,connect.zapicro.aixrios32_NGO42"/&gt;
     * &lt;property name="md5.type" value="md5"/&gt;
     * &lt;property name="classifiers" value="binary,source,feature,content,properties"/&gt;
     * &lt;property name="version" value="15.0.0.1.20160309-0743"/&gt;
     * &lt;property name="org.eclipse.equinox.p2.type.group" value="true"/&gt;
     * &lt;property name=".size" value="0"/&gt;
     * &lt;property name="size.type" value="size"/&gt;
     * &lt;property name="md5sum" value="0"/&gt;
     * &lt;property name="md5sum.type" value="md5"/&gt;
     * &lt;property name="name_612a_VALUE" value="LuwPlatformUnix Product"/&gt;
     * &lt;property name="unsignedjars" value="true"/&gt;
     * &lt;property name="unsignedjarsInclude" value="**\/*.jar"/&gt;
     * &lt;/properties&gt;
     * </pre>
     * 
     * @param iu
     * @param sbAllBms
     * @param props
     * @return
     */
    public static boolean extractAllBms(IInstallableUnit iu, StringBuilder sbAllBms,
            Map<String, String> props, boolean skipP2Bms)
    {
        // Uses the plain allBMS key first, then any property ending in "/allBMS".
        String strBms = props.get("allBMS");

        if (strBms == null)
        {
            strBms = StringUtils.extractPropertyWithSuffix(props, ALL_BMS_SUFFIX);
        }

        Set<String> setP2Bms = StringUtils.convertCSVtoSet(iu.getProperty(P2_BM_LIST_PROP));

        List<String> allBMS = StringUtils.convertCSVtoList(strBms);

        // Joins the kept BMs into sbAllBms with commas; with skipP2Bms, every BM listed in
        // p2_bm_list is left out.
        sbAllBms.append(allBMS.stream().filter(bm -> !skipP2Bms || !setP2Bms.contains(bm)).collect(
                StringBuilder::new, StreamUtils.joinWith(","), StringBuilder::append));

        // Reports whether BMs were listed before filtering, so the result can be true while
        // sbAllBms stays empty.
        return !allBMS.isEmpty();
    }

    /**
     * Returns feature jar of product
     * 
     * @param location Where files reside
     * @param product
     * @return
     */
    public static File getFeatureJarOfProduct(File location, IInstallableUnit product)
    {
        // Only composes "<id>_<version>.jar" under location; the file's existence is not checked.
        logger.trace("getFeatureJarOfProduct()" + "uriLocation = " + location);

        return new File(location, product.getId() + '_' + product.getVersion()
                .toString() + DOT_JAR);
    }

    /**
     * Splits each entry at its last '|', or else at its last '_', into id and version; "a.b|1.0"
     * and "a.b_1.0" both give id a.b and version 1.0.
     */
    public static Set<IInstallableUnit> convertIdVersStringsToIus(
            Collection<String> lstProvidedIus)
    {
        Set<IInstallableUnit> hsRet = new HashSet<IInstallableUnit>();
        for (String strIdVer : lstProvidedIus)
        {
            
            int iLastIndexOf = strIdVer.lastIndexOf("|");
            
            if (iLastIndexOf == -1)
            {
                iLastIndexOf = strIdVer.lastIndexOf('_');
            }
            
            // Entries ending in "_5.1.3.RELEASE_1" without '|' are split at the first occurrence
            // of that text instead, so "lib_5.1.3.RELEASE_1" gives id "lib" and version
            // "5.1.3.RELEASE_1".
            if (strIdVer.endsWith("_5.1.3.RELEASE_1") && !strIdVer.contains("|"))
            {
                logger.debug(String.format(
                    "convertIdVersStringsToIus: check if %s contains \"_5.1.3.RELEASE_1\" as version and getting the index of the version",
                    strIdVer));

                iLastIndexOf = strIdVer.indexOf("_5.1.3.RELEASE_1");
            }
            
            // An entry with no separator at all is rejected with IllegalArgumentException.
            if (iLastIndexOf == -1)
            {
                throw new IllegalArgumentException(String.format("Provided unit '%s' is invalid", strIdVer));
            }
            String strId = strIdVer.substring(0, iLastIndexOf);
            String strVer = strIdVer.substring(iLastIndexOf + 1);

            Version version = RepoUtils.createVersion(strVer);

            IU iu = new IU(strId, version);

            hsRet.add(iu);
        }
        
        return hsRet;
    }

    /**
     * * Traverses through product feature prop.ius to collect all the required collections from the {@code repoMeta}
     * 
     * @param repoMeta
     * @param lstIusAllProductFeatures
     * @param mon
     * @return
     */
    public static IQueryResult<IInstallableUnit> collectRequiredFeatureIus(
            IQueryable<IInstallableUnit> repoMeta,
            Collection<IInstallableUnit> lstIusAllProductFeatures, IProgressMonitor mon)
    {

        return repoMeta.query(QueryUtil.createQuery(REQUIRED_FEATURE_IUS_QUERY,
                lstIusAllProductFeatures), mon);
    }

    /**
     * Name of an internal Requirement; null for any other implementation.
     */
    public static String getReqIuId(IRequirement requirement)
    {
        if (requirement instanceof Requirement)
        {
            Requirement requiredCap = (Requirement) requirement;
            return requiredCap.getName();
        }

        return null;
    }

    /**
     * Range of an internal Requirement; null for any other implementation.
     */
    public static VersionRange getReqIuVerRange(IRequirement requirement)
    {
        if (requirement instanceof Requirement)
        {
            Requirement requiredCap = (Requirement) requirement;
            return requiredCap.getRange();
        }

        return null;
    }
    
    
    /**
     * An empty set gives 0.
     */
    public static long getTotalProductsSize(Set<Product> products)
    {
        return products.stream().mapToLong(Product::getProductSize).sum();
    }    
    
    /**
     * Opens "<internalId>_<internalVersion>.jar" in the repository's features directory and
     * returns what Utils.getFeatureIusForPropIu reads from it; a missing jar surfaces as an
     * IOException from Files.newInputStream.
     */
    public static Set<String> getProductFeatures(Product product, ProductRepository repository) throws IOException
    {
        if (!repository.isLocal())
        {
            throw new IllegalArgumentException("Provided repository must be a local one");
        }
        
        String productId = product.getInternalId();
        String productVer = product.getInternalVersion();
        
        File featureJar = new File(repository.getFeaturesDirectory(), String.format("%s_%s.jar", productId, productVer));
        
        try (InputStream is = Files.newInputStream(featureJar.toPath(), StandardOpenOption.READ))
        {
            Set<String> providedFeatures = Utils.getFeatureIusForPropIu(productId, productVer, is);
            return providedFeatures;
        }
    }


	/**
	 * Adds to the target rather than replacing it: properties are merged with the source winning
	 * on equal keys, and licences, requirements, meta requirements, capabilities and artifact keys
	 * are appended.
	 */
	public static void copyIuData( IInstallableUnit iuCollided, IU iuUncolided )
	{
    	iuUncolided.setCopyright( (Copyright) iuCollided.getCopyright() );
    	iuUncolided.setFilter( iuCollided.getFilter() );
    	iuUncolided.setSingleton( iuCollided.isSingleton() );
    	iuUncolided.setUpdateDescriptor( iuCollided.getUpdateDescriptor() );
    	
    	Map<String, String> mapProps = iuUncolided.getProperties();
    	Map<String, String> mapPropsSrc = iuCollided.getProperties();

    	mapProps.putAll( mapPropsSrc );

    	Collection<ILicense> arrLicenses = iuCollided.getLicenses();
    	for (ILicense lic : arrLicenses)
    	{
    		iuUncolided.add( lic );
    	}
    	Collection<IRequirement> arrRequirements =
    			iuCollided.getRequirements();

    	for (IRequirement req : arrRequirements)
    	{
    		iuUncolided.add( req );
    	}

		Collection<IRequirement> arrMetaRequirements = iuCollided
				.getMetaRequirements();

		for (IRequirement req : arrMetaRequirements)
		{
			iuUncolided.addMetaRequirement( req );
		}

		Collection<IProvidedCapability> arrProvidedCapabilities = iuCollided
				.getProvidedCapabilities();

		for (IProvidedCapability prov : arrProvidedCapabilities)
		{
			iuUncolided.add( prov );
		}

		Collection<IArtifactKey> arrArtifacts = iuCollided.getArtifacts();
		for (IArtifactKey artKey : arrArtifacts)
		{
			iuUncolided.addArtifactKey( artKey );
		}

		// propIU is copied only when the source is also an internal IU.
		if( iuCollided instanceof IU )
			iuUncolided.setPropIU( ((IU)iuCollided).getPropIU() );
	}
	
    /**
     * Both the xml and jar classifiers map to the xml file name; any other classifier gives
     * "unknown", and a null classifier throws NullPointerException from the switch.
     */
    public static String getMetaArtifactNameFromClassifier( String classifier )
    {
        switch( classifier )
        {
        case META_XML_CLASSIFIER :
        case META_JAR_CLASSIFIER :
            return CONTENT_XML;
        case ARTIFACTS_XML_CLASSIFIER :
        case ARTIFACTS_JAR_CLASSIFIER :
            return ARTIFACTS_XML;
        default :
            return "unknown";
        }
    }

    /**
     * Uses the same grouping but returns the xml classifier of each pair.
     */
    public static String getMetaArtifactDestinationClassifier( String classifier )
    {
        switch( classifier )
        {
        case META_XML_CLASSIFIER :
        case META_JAR_CLASSIFIER :
            return META_XML_CLASSIFIER;
        case ARTIFACTS_XML_CLASSIFIER :
        case ARTIFACTS_JAR_CLASSIFIER :
            return ARTIFACTS_XML_CLASSIFIER;
        default :
            return "unknown";
        }
    }

	/**
	 * The check is skipped when either the set or the requested platform is null or empty; an
	 * "ALL" entry accepts any platform.
	 */
	public static void validateRepoSupportedPlatforms( String repoName,
			Set<String> supportedPlatforms,
			String requestedPlatform )
	{
		if( CollectionUtils.isNotNullAndEmpty( supportedPlatforms )
				&& StringUtils.isNotNullAndEmpty( requestedPlatform ) )
		{
			if( !( supportedPlatforms.contains( ALL_OS_PLATFORM ) ||
					supportedPlatforms.contains( requestedPlatform ) ) )
			{
				throw new IllegalArgumentException( repoName
						+ " repository supports the following platforms: "
						+ Arrays.toString( supportedPlatforms.toArray() )
						+ "\nYou are requesting '" + requestedPlatform
						+ "' platform which is not supported by this repository!" );
			}
		}
		return;
	}

	/**
	 * Only the first element of osPlatforms is added. The result is built from a set, so
	 * duplicates vanish and order follows the set, and a zero-length array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String mergeRepoSupportedPlatforms( String alreadySupportedPlatforms, String osPlatforms[] )
    {
        Set<String> repoSupportedPlatforms = StringUtils.convertCSVtoSet(alreadySupportedPlatforms);

        if (osPlatforms != null && osPlatforms[0] != null && !osPlatforms[0].isEmpty())
        {
            repoSupportedPlatforms.add(osPlatforms[0]);
        }

        return String.join(",", repoSupportedPlatforms);
    }
	
	/**
	 * Reads a comma-separated resource, then applies two system properties: excluded names are
	 * removed and included ones added, in that order, so a name in both lists ends up included.
	 */
	public static Set<String> readUnsupportedProductsResource()
	{
	    Set<String> unsupportedProductsFromResource = new HashSet<>();

	    InputStream resource = ProductRepositoryUtils.class.getClassLoader().getResourceAsStream(UNSUPPORTED_PRODUCTS_FILENAME);
	    if (resource == null)
	    {
	        logger.warn("List with unsupported products doesn't present!");
	    }
	    else
	    {
	        try (InputStream is = resource;
	             InputStreamReader isr = new InputStreamReader(is);
	             BufferedReader buffer = new BufferedReader(isr))
	        {
	            // InputStreamReader here decodes with the platform's default charset.
	            unsupportedProductsFromResource.addAll(StringUtils.convertCSVtoList(buffer.lines().collect(Collectors.joining("\n"))));
	        }
	        catch (IOException e)
	        {
	            // Don't erase excluded/included products if the file doesn't present
	            logger.warn("List with unsupported products doesn't present!\n" + e.getMessage());
	        }
	    }

	    Set<String> excludedProducts = StringUtils.convertCSVtoSet(System.getProperty("com.zallador.plm.sd.repository.unsupported.products.exclude", ""));
	    Set<String> includedProducts = StringUtils.convertCSVtoSet(System.getProperty("com.zallador.plm.sd.repository.unsupported.products.include", ""));

	    unsupportedProductsFromResource.removeAll(excludedProducts);
	    unsupportedProductsFromResource.addAll(includedProducts);

	    return unsupportedProductsFromResource;
	}
	
	/**
	 * Maps each key of the properties resource to the set of its CSV platforms; any failure,
	 * including a missing resource, is logged and gives an empty map.
	 */
	public static Map<String, Set<String>> readProductPlatformMapping()
	{
	    Map<String, Set<String>> productPlatformMapping = new HashMap<>();

	    try (InputStream is = ProductRepositoryUtils.class.getClassLoader().getResourceAsStream(PRODUCT_PLATFORM_MAPPING_FILENAME))
        {
	        Properties propFile = new Properties();
            propFile.load(is);
            
            productPlatformMapping = propFile.entrySet().stream().collect(Collectors.toMap(entry -> (String) entry.getKey(),
                                                                                           entry -> new HashSet<>(StringUtils.convertCSVtoSet((String) entry.getValue())),
                                                                                           (oldKey, newKey) -> oldKey));
        }
	    catch (Exception io) {
            logger.warn("Unable to read list with product to platform mapping {}", io.toString());
        }
        return productPlatformMapping;
	}

	/**
	 * Splits total into shares proportional to the two sizes and returns {bm share, jar share}.
	 * Example: bm 100, jars 400, total 100 give ratio 0.25, a larger share of (int)(100/1.25)=80
	 * and a smaller share of 20, so {20,80}.
	 */
	public static int[] calculateBmsJarsSizeRation(long bmSize, long jarsSize, int total) {
        long lower = bmSize < jarsSize ? bmSize : jarsSize;
        long higher = bmSize < jarsSize ? jarsSize : bmSize;

        float ratio = ((float) lower) / higher;

        // The smaller side's ratio is raised to at least 0.001, so a zero size still gets a
        // sliver: bm 0, jars 500, total 100 give (int)(100/1.001)=99, so {1,99}.
        float lowerRatio = ratio < 0.001 ? 0.001f : ratio;
        

        int higherRatio = (int) (total / (1 + lowerRatio));
        lowerRatio = total - higherRatio;

        int jarRatio;
        int bmRatio;
        // Ties go to the jar branch: equal sizes make lower equal jarsSize, so the jars take the
        // smaller share. With both sizes zero, 0/0 is NaN, the clamp does not apply, higherRatio
        // is 0 and the result is {0, total}.
        if (lower == jarsSize) {
            jarRatio = (int) lowerRatio;
            bmRatio = higherRatio;
        } else {
            bmRatio = (int) lowerRatio;
            jarRatio = higherRatio;
        }
        return new int[] { bmRatio, jarRatio };
    }

}
