/*
 * Builds an installation image zip from a p2-based product repository. The public exportImage
 * overloads resolve or accept the products and create a MetadataFileParse; the private exportImage
 * then adds always-selected products, asks the parser for the image properties, jar names and
 * build-module names, and calls storeFilesToImage. Build-module zips missing from the repository's
 * bms folder are assembled by storeRepoToBM, which also patches size and hash values into the
 * image properties through updateBmProps. install.prop is therefore written last. The per-export
 * state lives in instance fields, so storeFilesToImage and storeRepoToBM only work after an export
 * has set parser, imageProps and repoPath.
 */
package com.zallador.plm.sd.repository.manager;

import ch.enterag.utils.zip.Zip64File;

import com.zallador.plm.sd.common.FileUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.repository.MetadataFileParse;
import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.RepositoryException;
import com.zallador.plm.sd.repository.units.Product;
import com.wm.distman.install.DistManUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.xml.sax.SAXException;

public class ImageExporter {
    
    /**
     * These four names are used as pairs to spot p2 metadata that exists only as a jar, with no
     * sibling .xml file.
     */
    private static final String ARTIFACTS_XML = "artifacts.xml";

    private static final String CONTENT_XML = "content.xml";

    private static final String ARTIFACTS_JAR = "artifacts.jar";

    private static final String CONTENT_JAR = "content.jar";
    
    /**
     * Base name of a jar that is added to every image whenever jars/DistMan.jar exists in the
     * repository, whatever the parser collected.
     */
    private static final String DISTMAN_JAR_NAME = "DistMan";

    private static Logger logger = LoggerFactory.getLogger(ImageExporter.class);

    /**
     * Jar base names from the parser; each name N is read from jars/N.jar and stored as entry
     * N.jar.
     */
    private Set<String> collectedJars = new HashSet<>();

    /**
     * Build-module names of the form "<bmv>,<iu>"; each is read from bms/e2ei,11,<name>.zip.
     */
    private Set<String> collectedBMs = new HashSet<>();

    /**
     * Only the String-based exportImage opens this, and its finally block closes it.
     */
    private Zip64File zip64File;

    /**
     * Content of install.prop: replaced by the parser's output on each export, then patched by
     * updateBmProps for modules built on the fly.
     */
    private Properties imageProps;

    /**
     * Created anew by the five-argument exportImage on every export; storeRepoToBM depends on it
     * for module metadata and timestamps.
     */
    private MetadataFileParse parser;

    /**
     * Absolute path of the source repository, used as the base for module folders and for the bms
     * folder.
     */
    private String repoPath;

    /**
     * Exports to Image given products as collection of Strings separated by "/";
     * the third part is the bmv tag and the fifth part is the product name.
     *
     * @param repository
     * @param products
     * @param platform
     * @param image
     * @throws RepositoryException
     */
    public void exportImage(ProductRepository repository, Collection<String> products, String platform,
            String image) throws RepositoryException {
        try {
            zip64File = new Zip64File(image);


            List<Product> prods = new ArrayList<Product>();

            for (String prod : products) {
                // A string that matches no installable unit yields null, and that null is added to
                // the list unchanged.
                prods.add(getProduct(repository, prod));
            }
            // Delegates to the List overload, which does not use zip64File; the finally block
            // closes the field whatever the outcome, and logs a close failure only at debug level.
            exportImage(repository, prods, platform, image);
        } catch (IOException e) {
            logger.error("exportImage Exception: ", e);
            throw new RepositoryException(e.getMessage(),e);
        }
        finally
        {
            if (zip64File != null) {
                try
                {
                    zip64File.close();
                }
                catch (IOException e1)
                {
                    logger.debug(e1.getMessage());
                }
            }
        }
    }

    /**
     * Exports to Image given products
     *
     * @param repository
     * @param products
     * @param platform
     * @param image
     * @throws RepositoryException
     */
    public void exportImage(ProductRepository repository, List<Product> products, String platform,
            String image) throws RepositoryException {
        // No target repository is passed on; MetadataFileParse receives null for it.
        exportImage(repository,null,products,platform,image);
    }

    /**
     * Exports to Image given products
     *
     * @param sourceRepository
     * @param targetRepository
     * @param products
     * @param platform
     * @param image
     * @throws RepositoryException
     */
    public void exportImage(ProductRepository sourceRepository, ProductRepository targetRepository, List<Product> products,
            String platform, String image) throws RepositoryException {
        try {
            // Parser setup failures of any of the three kinds are wrapped in RepositoryException
            // before anything is written.
            parser = new MetadataFileParse(sourceRepository, targetRepository);
        } catch (ParserConfigurationException |  SAXException e) {
            throw new RepositoryException(e.getMessage(),e);
        } catch (IOException e) {
            logger.error("IOException", e);
            throw new RepositoryException(e.getMessage(),e);
        }
        exportImage(products, platform, image, sourceRepository);
    }

    private void exportImage(List<Product> products, String platform, String image,
            ProductRepository repository) throws RepositoryException {
        // The value returned by Utils.validatePlatform replaces the argument for all later steps.
        platform = Utils.validatePlatform(platform);
        Utils.notNull(products, "Products cannot be null");
        logger.info("Export from {} to {} for platform {}", repository.getLocation(), image,
                platform);
        imageProps = new Properties();
        logger.debug("Products to export: " + products);
        repoPath = repository.getFileLocation().getAbsolutePath();
        // Always-selected products already requested are dropped here, e.g. always-selected {A, B}
        // with products [A] leaves {B}; the check uses Product equality via List.contains.
        Set<Product> alwaysSelectedProducts = repository.getAlwaysSelectedProducts().stream()
                .filter( p -> !products.contains(p)).collect(Collectors.toSet());

        // The products for the latest version of the CustomInstall.prop.iu unit are added to the
        // same set without the filter above.
        alwaysSelectedProducts.addAll(repository.getProductIuWithLatestVersion("CustomInstall.prop.iu", repository.getMetadataRepository(), new NullProgressMonitor()).stream().map(repository::getProductFromIU).collect(Collectors.toSet()));

        //add products which has to be added always   
        products.addAll(alwaysSelectedProducts);
        
        // From here the product list also holds the extra products; the addAll above writes into
        // the caller's list, so it must be modifiable, as the ArrayList built by the String
        // overload is.
        imageProps = parser.convertToImageProperty(products, platform);

        collectedJars = parser.getAllJars(products); // collects jars
        // getAllBms takes no arguments and is called after getAllJars has been given the product
        // list.
        collectedBMs = parser.getAllBms();

        // Add jars and bms to the image
        try
        {
            // Reads the fields just set: imageProps, collectedJars, collectedBMs and, via
            // storeRepoToBM, repoPath.
            storeFilesToImage(image, repository);
        }
        catch (IOException e)
        {
            logger.error("IOException", e);
            throw new RepositoryException(e.getMessage(),e);
        }

        logger.info("Successfully created image");
    }

    /**
     * Reads product that comes as String and combine it to a <code>Product</code>
     * object which is looked up in repository
     *
     * @param repository
     * @param product
     *            parts separated by "/"; the third part is the bmv tag and the fifth part is the product name
     * @return the matching product, or null if none is found
     */
    private Product getProduct(ProductRepository repository, String product) {
        logger.info("ENTER: getProduct()");
		Product pr = null;

        String [] props = product.split("/");
        // Fewer than five "/"-separated parts returns null. For "a/b/TAG/d/Prod" the query looks
        // for unit id "Prod.prop.iu" whose _BMV property is "TAG".
        if (props.length >= 5){
            String iuName = props[4];
            String bmvTag = props[2];
            logger.info("iuName: "+iuName);
            logger.info("bmv: "+bmvTag);
            IQueryResult<IInstallableUnit> result2 = repository.listProducts().query(QueryUtil
            .createQuery("select(x | x.id == $0 && x.properties['_BMV'] == $1)",  iuName+".prop.iu", bmvTag),null);
            Iterator <IInstallableUnit> it2 = result2.iterator();
            // When several units match, each overwrites pr, so the last one the iterator returns
            // wins.
            while (it2.hasNext())
            {
                IInstallableUnit iu = it2.next();
                logger.debug("Adding iu: "+iu.toString());
                pr= repository.getProductFromIU(iu);
            }
        }
		logger.info("EXIT: getProduct()");
        return pr;
    }


    public void storeFilesToImage(String image, ProductRepository repository) throws IOException {
        logger.trace("storeFilesToImage() Image file to write: "+image);
        // Opening a FileOutputStream truncates any existing file at the image path before the
        // entries are written.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(image))){

            // Holds the raw Properties.store output before the backslash clean-up below.
            File propTmpFile = File.createTempFile("image", "prop");

            if (collectedJars != null){
                logger.info("Collected jars for requested products: "+collectedJars);
                for (String jar : collectedJars){
                    // A missing jar is only warned about and left out of the image, unlike a
                    // missing build module, which aborts the export.
                    File jarFile = new File(repository.getFileLocation(), "jars"+File.separator+jar+".jar");
                    if (jarFile.exists()){
                        addFileToZipImage(zos , jarFile, jar+".jar");
                    } else {
                        logger.warn("Jar file for adding to the image is missing: "+jarFile.getAbsolutePath());
                    }
                }
            } 

            File distManJarFile = new File(repository.getFileLocation(), "jars"+File.separator+DISTMAN_JAR_NAME+".jar");
            if (distManJarFile.exists()){
                addFileToZipImage(zos , distManJarFile, DISTMAN_JAR_NAME+".jar");
            } 

            if (collectedBMs != null){
                for (String bm : collectedBMs){
                    // Looks in the same bms path that storeRepoToBM writes to, since repoPath is
                    // this repository's absolute file location.
                    File zipFile = new File(repository.getFileLocation(), "bms"+File.separator+"e2ei,11,"+bm+".zip");
                    if (zipFile.exists()){
                        addFileToZipImage(zos , zipFile, "e2ei,11,"+bm+".zip");
                    } else {
                        // storeRepoToBM builds the zip and records its sizes and hashes in
                        // imageProps; the built zip is deleted after being copied, so it is
                        // rebuilt on the next export.
                        storeRepoToBM(bm);
                        if (zipFile.exists()){
                            addFileToZipImage(zos , zipFile, "e2ei,11,"+bm+".zip");
                            FileUtils.delFile(zipFile);
                        } else {
                            logger.error("Zip file for adding to the image is missing: "+zipFile.getAbsolutePath());
                            // Thrown inside the try-with-resources, this closes the image stream
                            // with the entries written so far; the private exportImage wraps it in
                            // RepositoryException.
                            throw new IOException("Cannot find build module to add to image: "+zipFile.getAbsolutePath());
                        }

                    }
                }
            } 

            
            try (FileOutputStream tmpFos = new FileOutputStream(propTmpFile)){
                // Stored only after every build module is handled, so the values set by
                // updateBmProps are included.
                imageProps.store(tmpFos, "Auto generated from repository");
                
                File propFileFormatted = File.createTempFile("imageFormatted", "prop");
                try (FileReader fr = new FileReader(propTmpFile); 
                        BufferedReader br = new BufferedReader(fr);
                        FileWriter fw = new FileWriter(propFileFormatted);
                        PrintWriter pw = new PrintWriter(fw)){
                        String line = null;
                        String formattedLine = null;
                        while ((line = br.readLine()) != null)
                        {
                            formattedLine = line;
                            // Properties.store escapes '=', ':' and '!' with a backslash. On any
                            // line holding one of these escapes, every backslash is removed, e.g.
                            // "a\:b=c" becomes "a:b=c".
                            if (formattedLine.contains("\\=")
                                || formattedLine.contains("\\:")
                                || formattedLine.contains("\\!"))
                            {
                                formattedLine =  line.replace("\\", "");
                            }
                            pw.println(formattedLine);
                            pw.flush();
                        }
                    } catch (IOException ex)
                    {
                        // A read or write failure is only warned about; the formatted file,
                        // possibly incomplete, is still added as install.prop.
                        logger.warn(ex.getMessage());
                    }
                    addFileToZipImage(zos , propFileFormatted, "install.prop");

                } 
        }
    }
    /**
     * This methods adds all files from given build module on local file system to zip file which contained extracted files from modules repository in format
     * BM_....<br>
     * .zip<br>
     *  -install/<br>
     *  --repo/<br>
     *  ---comp/<br>
     *  ---comp/<br>
     * 
     * @param bmName
     * @throws IOException
     */
    public void storeRepoToBM(String bmName) throws IOException{
		// The map is keyed by the full "<bmv>,<iu>" name. A missing entry returns without writing
		// a zip, so storeFilesToImage then fails on the absent file.
		Map<String, Properties> p2Bms = parser.getP2Bms();
		Properties p2BmsProp = p2Bms.get(bmName);
		if (p2BmsProp == null){
			logger.warn("Cannot find repository for bm: "+bmName);
			return;//cannot continue
		}
		logger.info("Product {} has following p2 build modules {}", bmName,p2BmsProp);
		String osgiVer = p2BmsProp.getProperty("osgiVer");
        
        // For "A_B_C,BM_X" this gives iu "BM_X" and ver "B". A name without "," or a bmv without
        // "_" throws ArrayIndexOutOfBoundsException.
        String iu = bmName.split(",")[1];
        String ver = bmName.split(",")[0].split("_")[1];
		// The module's files are read from "<repoPath>/<iu>_<osgiVer>", e.g. ".../BM_X_<osgiVer>".
		String pathToBmRepo = this.repoPath+File.separator+iu+'_'+osgiVer;
		
        // Same path and name pattern storeFilesToImage checks after this method returns.
        String pathToBm = this.repoPath+File.separator+"bms"+File.separator+"e2ei,11,"+bmName+".zip";
        
		// The list may hold directories; it feeds the comment block lines, the zip entries and the
		// jar/xml sibling checks. An empty result returns without writing a zip.
		List<File> allFiles = FileUtils.collectAllFiles(new File(pathToBmRepo));
		if (allFiles.isEmpty()){
			logger.warn("Cannot find anything in: "+pathToBmRepo);
			return;
		}
		
		String timestamp = parser.getTimestamp(bmName);
		// The timestamp is in seconds and is scaled to milliseconds, e.g. "1500" becomes 1,500,000
		// ms. A null or non-numeric value throws NumberFormatException.
		Date bmDate = new Date(Long.parseLong(timestamp)*1000);//calculate format (EEE MMM dd HH:mm:ss zzz yyyy)
		DateFormat dateFormat = new SimpleDateFormat("(EEE MMM dd HH:mm:ss zzz yyyy)");
		String sBmDate = dateFormat.format(bmDate);
	
		// Collects the text stored as the ___comment_block entry; the finally block below deletes
		// it.
		File commentBlock = File.createTempFile("comment", "block");
		
		boolean isSpecialCase = false;
		File introspectDir = null;
        // When the module folder has exactly one child, that child's whole tree is packed into
        // "<child>.zip" beside it, and that single zip becomes the module content. Any other child
        // count falls through to the normal path.
        if (iu.contains("BM_InstallIntrospect-ALL-Any")){ 
            logger.info("Handle special case with for BM_InstallIntrospect-ALL-Any");
            File bmDir = new File(pathToBmRepo);
            String [] bmDirs = bmDir.list();
            if (bmDirs != null && bmDirs.length==1){
                introspectDir = new File(pathToBmRepo, bmDirs[0]);
                logger.trace("introspect dir: "+introspectDir.getAbsolutePath());
                File zippedRepo = new File(introspectDir+".zip");
                try(ZipOutputStream zosIntros = new ZipOutputStream(new FileOutputStream(zippedRepo));){
                    
                    for (File file : allFiles) {
                        if (!file.isDirectory() && file.exists())  // we only zip files, not directories
                        {
                            // Entry names are relative to the child folder, e.g. "<child>/a/b.txt"
                            // becomes "a/b.txt". allFiles was collected before this zip existed,
                            // so the zip cannot include itself.
                            String entryName = file.getAbsolutePath().substring(introspectDir.getAbsolutePath().length()+1);
                            addFileToZipImage(zosIntros , file, entryName);
                        }
                    }
                    // Set only after every file is zipped; any IOException is rethrown and stops
                    // the method.
                    isSpecialCase = true;
                }catch(IOException e){
                    logger.error("IOException: ", e);
                    throw new IOException(e);
                }
            }
        }
        
		// Sum of the uncompressed bytes of the module content, reported as expanded_size.
		long expSize = 0;
		
		try(ZipOutputStream zos =  new ZipOutputStream(new FileOutputStream(pathToBm));
		        OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(commentBlock), "UTF-8");){
            writer.write("MODULE: " +iu+"\n");
            writer.write("VERSION: " +ver+"\n");
            writer.write("DATE: " +timestamp+" "+sBmDate+"\n");
			String entryName;
			
			// introspectDir is non-null whenever isSpecialCase is true; f is the zip built above.
			if ( isSpecialCase && introspectDir != null){
			    
			    File f = new File(introspectDir.getAbsoluteFile()+".zip" );
			    // Yields "install/repo/<child>.zip", matching the last of the three comment-block
			    // lines written below.
			    entryName = "install/repo/"+f.getAbsolutePath().substring(pathToBmRepo.length()+1);
                addFileToZipImage(zos , f, entryName);
                
                expSize += f.length();
                
                writer.write("0755 install/\n");
                writer.write("0755 install/repo/\n");
                writer.write("0755 install/repo/"+f.getAbsolutePath().substring(pathToBmRepo.length()+1)+"\n");
                
                try
                {
                    // The intermediate zip is removed once copied into the module; a failed delete
                    // only logs a warning.
                    FileUtils.deleteFile(f);
                }
                catch (RuntimeException re)
                {
                    logger.warn("Cannot delete zipped repository: "+f.getAbsolutePath());
                }
			}  else {
                for (File file : allFiles) {
                    // Every collected path, directories included, gets a "0755 <relative path>"
                    // line. Only regular files are stored, under names relative to the module
                    // folder.
                    entryName = file.getAbsolutePath().substring(pathToBmRepo.length()+1);
                    writer.write("0755 "+entryName+"\n");
                    
                    if (!file.isDirectory() && file.exists())  // we only zip files, not directories
                    {
                        //if that is jar and there is no xml we need to unpack
                        if (( CONTENT_JAR.equals(file.getName()) 
                                && ! allFiles.contains( new File(file.getAbsolutePath().replace(CONTENT_JAR, CONTENT_XML)))) 
                            ||  
                            (ARTIFACTS_JAR.equals(file.getName()) 
                                    && !  allFiles.contains( new File(file.getAbsolutePath().replace(ARTIFACTS_JAR, ARTIFACTS_XML))))
                                ) {

                            // A content.jar or artifacts.jar with no matching .xml in allFiles
                            // (compared by File equality) is unpacked. Each extracted file is
                            // stored under the jar's path with ".jar" replaced by ".xml", e.g.
                            // "repo/content.jar" becomes "repo/content.xml".
                            File [] unzippedFiles = unzipJarFile(file.getAbsolutePath());
                            for (File unzippedFile : unzippedFiles){
                                addFileToZipImage(zos , unzippedFile, file.getAbsolutePath().substring(pathToBmRepo.length()+1).replace(".jar", ".xml"));
                                expSize+=unzippedFile.length();
                            }
                            // The jar itself is neither stored nor counted in expSize; only the
                            // extracted files are.
                            continue; 
                        }
                        
                        // Existing comment-block files are left out so the block generated here is
                        // the only entry of that name, but their length is still added to expSize.
                        if (!file.getName().endsWith("___comment_block")){
                            addFileToZipImage(zos , file, file.getAbsolutePath().substring(pathToBmRepo.length()+1));
                        }
                        expSize += file.length();
                    }
                }
			}
			writer.flush();
			// The flush above pushes the writer's buffered text into the file before it is read
			// back as the last entry.
			addFileToZipImage(zos , commentBlock, "___comment_block");
		}catch(IOException e){
			logger.error("IOException: ", e);
			throw new IOException(e);
		} finally {
			// The finally block runs after both streams are closed, so the length is final. The
			// temporary file is deleted even when the zip failed.
			expSize += commentBlock.length();
			FileUtils.delFile(commentBlock);
		}
        
		File bmFile = new File(pathToBm);
		// compressed_size is the finished module zip's size on disk; both hashes below are also
		// taken from that file.
		long compSize = bmFile.length();
		
		String md5 = DistManUtils.calcMD5(bmFile, true);
        String sha256 = DistManUtils.calcSHA256(bmFile);
		
		HashMap<String, String> props = new HashMap<>();
		props.put("compressed_size", Long.toString(compSize));
		props.put("expanded_size", Long.toString(expSize));
		props.put("timestamp", timestamp);
		props.put("md5", md5);
		props.put("sha256", sha256);
		
		// Copies the five values into the matching image property keys, which install.prop then
		// carries.
		updateBmProps(bmName, props);
	}
	
	private File [] unzipJarFile(String file) throws IOException{
	    // Each extraction gets its own temporary folder named with the current time in
	    // milliseconds.
	    File tempDir	= FileUtils.createTempDir("temp" + Long.toString(System.currentTimeMillis()), "");
    	if(FileUtils.isNullOrDoesntExist( tempDir ) ){
    		throw new IOException( "Cannot create temp directory "); 
    	}
    	tempDir.deleteOnExit();
    	
    	FileUtils.unzipJarFile(file, tempDir.getAbsolutePath());
    	// Returns the top-level entries of the extraction folder only.
    	return tempDir.listFiles();
	}

    /**
     * Matches keys starting with "e2ei/11/<bmv>" and ending with "<iu>/props/<field>", where bm is
     * "<bmv>,<iu>"; a bm with fewer than two comma parts updates nothing.
     */
    private void updateBmProps(String bm, HashMap<String, String> props) {
        Set<Object> keys = imageProps.keySet();
        String[] bmParts = bm.split(",");
        logger.info("udpateBmProps for " + bm);
        logger.info("properties: " + props);
        if (bmParts.length >= 2) {
            String bmv = bmParts[0];
            String bmName = bmParts[1];
            List<String> sha256Keys = new ArrayList<String>();
            for (Object key : keys) {
                String sKey = (String) key;
                if (!sKey.startsWith("e2ei/11/" + bmv)){
                    continue;
                }
                if (sKey.endsWith(bmName + "/props/timestamp")) {
                    imageProps.setProperty(sKey, props.get("timestamp"));
                    logger.info("{} = {}", sKey, imageProps.getProperty(sKey));
                } else if (sKey.endsWith(bmName + "/props/compressed_size")) {
                    imageProps.setProperty(sKey, props.get("compressed_size"));
                    logger.info("{} = {}", sKey, imageProps.getProperty(sKey));
                } else if (sKey.endsWith(bmName + "/props/expanded_size")) {
                    imageProps.setProperty(sKey, props.get("expanded_size"));
                    logger.info("{} = {}", sKey, imageProps.getProperty(sKey));
                } else if (sKey.endsWith(bmName + "/props/md5")) {
                    imageProps.setProperty(sKey, props.get("md5"));
                    logger.info("{} = {}", sKey, imageProps.getProperty(sKey));
                    // For "e2ei/11/X/BM_A/props/md5" this queues "e2ei/11/X/BM_A/props/sha256", so
                    // a sha256 key exists even where the parser wrote none.
                    sha256Keys.add(sKey.replace("/md5", "/sha256"));
                } else if (sKey.endsWith(bmName + "/props/sha256")) {
                    imageProps.setProperty(sKey, props.get("sha256"));
                    logger.info("{} = {}", sKey, imageProps.getProperty(sKey));
                } 
            }
            // The queued keys are set after the loop because adding new keys while iterating a
            // Hashtable key set throws ConcurrentModificationException; overwriting existing keys
            // inside the loop does not.
            for (String sha256key : sha256Keys) {
                imageProps.setProperty(sha256key, props.get("sha256"));
            }
        }
    }

	/**
	 * Adds file to zip file
	 * 
	 * @param zosImage
	 *            - zip output stream to write into
	 * @param fileToAdd
	 *            - file to add
	 * @param entryName
	 *            - name for the zip entry
	 * @throws IOException
	 */
	private void addFileToZipImage(ZipOutputStream zosImage,  File fileToAdd, String entryName) throws IOException {
		logger.trace("Add file to ZIP"+fileToAdd);
		byte[] arrbBuffer = new byte[8192];
		try(FileInputStream in = new FileInputStream(fileToAdd);) {
			// Entry names built from Windows paths contain backslashes; they are converted so
			// every entry uses "/".
			ZipEntry entry = new ZipEntry(entryName.replace('\\', '/'));
			// Stored with size and CRC in the local header: the image reader (Zip64File) takes the
			// sizes from there and cannot read entries that carry them in a data descriptor.
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(fileToAdd.length());
			// The CRC pass reads the whole file before the copy. If the file changes in between,
			// the size or CRC no longer matches and closeEntry throws ZipException.
			entry.setCrc(org.apache.commons.io.FileUtils.checksumCRC32(fileToAdd));
			zosImage.putNextEntry(entry);
			int len;
			while ((len = in.read(arrbBuffer)) > 0) {
				zosImage.write(arrbBuffer, 0, len);
			}
		}
		// Called after the input stream is closed; for STORED entries it checks the bytes written
		// against the declared size and CRC.
		zosImage.closeEntry();

	}
}
