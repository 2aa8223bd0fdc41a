/*
 * Fetches, in one POST request, every resource jar needed by a list of installable units that is
 * not yet present locally. Jar names come from each unit's resourceJars property and are paired
 * with that unit's _BMV tag. The pairs are regrouped by tag into a query-style string, which is
 * gzip-compressed and posted to the jarsDownload location of the source repository; the zip that
 * comes back is written to a temp file. That zip is then unpacked into the destination directory,
 * with each jar renamed to a tag-specific file name and recorded in the inherited downloadedJars
 * map.
 */
package com.zallador.plm.sd.repository.internal;

import com.zallador.plm.sd.common.Downloader;
import com.zallador.plm.sd.common.FileUtils;
import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.common.api.AbstractAdapterFileFilter;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.repository.ProductRepository;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * An implementation of the {@link ProductJarsDownloader} class which gets
 * all missing resource jars using single request
 */
@SuppressWarnings("restriction")
public class BulkProductJarsDownloader extends ProductJarsDownloader {

	private static final String PLUGIN_ID = BulkProductJarsDownloader.class.getSimpleName();

	private Logger logger = LoggerFactory.getLogger(BulkProductJarsDownloader.class);
	private URI remoteURI;
	private Path dstDir;
	private ProductRepository sourceRepository;
	private List<IInstallableUnit> units;

	private BulkProductJarsDownloader(ProductRepository sourceRepository, Path dstDir, List<IInstallableUnit> units) {
		this.remoteURI = sourceRepository.getLocation().resolve("jarsDownload");
		this.dstDir = dstDir;
		this.sourceRepository = sourceRepository;
		// This is a read-only view, so later changes to the builder's list remain visible here.
		this.units = Collections.unmodifiableList(units);
	}

	public BulkProductJarsDownloader(ProductJarsDownloader.Builder builder) {
		this(builder.repository, builder.dstDirectory, builder.units);
	}

	@Override
	public IStatus downloadResourceJars() {
		IStatus status;
		Map<String, String> resJarBMVMap = new HashMap<>();
		for (IInstallableUnit iu : units) {
			String bmvTag = iu.getProperty("_BMV"); //$NON-NLS-1$
			List<String> resourceJars = StringUtils.convertCSVtoList(iu.getProperty("resourceJars")); //$NON-NLS-1$
			// A unit without resource jars is logged and skipped rather than failing the whole
			// call.
			if (resourceJars.isEmpty()) {
				logger.error("Missing resource jars for {}_{}", iu.getId(), iu.getVersion()); //$NON-NLS-1$
				continue;
			}
			// A jar is dropped when its tag-specific temp file already exists, or when an earlier
			// unit already claimed it. So if units tagged T1 and then T2 both list "core", it is
			// requested once, under T1. The merge function only settles duplicates inside one
			// unit's list.
			resJarBMVMap.putAll(resourceJars.stream()
					.filter(resJarName -> !FileUtils.constructTempResourceFilePath(resJarName, bmvTag)
							.exists())
					.filter(resJarName -> !resJarBMVMap.containsKey(resJarName))
					.collect(Collectors.toMap(Function.identity(), resJarName -> bmvTag, (res1, res2) -> res1)));
		}
		// When nothing is missing, no request is sent and OK is returned.
		if (resJarBMVMap.isEmpty()) {
			status = new Status(IStatus.OK, PLUGIN_ID,
					"No resource jars will be downloaded. Probably they are downloaded previously");
		} else {
			try {
				// An IOException from temp file creation, the download or the unzip becomes an
				// ERROR status instead of propagating.
				status = downloadResourceJars(resJarBMVMap);
			} catch (IOException io) {
				logger.error("Cannot download resource jars ", io);
				status = new Status(IStatus.ERROR, PLUGIN_ID, io.getMessage(), io);
			}
		}
		return status;
	}

	private IStatus downloadResourceJars(Map<String, String> resJarBMVMap) throws IOException {
		Path dstFile = Files.createTempFile("tempJarsDownload", ".zip");
		// A non-OK download result is returned as-is, and nothing is unpacked.
		IStatus result = getDownloadJars(convertJarMapForRequest(resJarBMVMap), dstFile);
		if (!result.isOK()) {
			return result;
		}
		FileUtils.unzip(dstFile.toFile(), dstDir.toFile(), new AbstractAdapterFileFilter() {

			public String getDestinationName(String oldName) {
				// The key is the entry name without its last extension, e.g. "core.jar" becomes
				// "core". Entry names must contain a dot, because lastIndexOf would return -1 and
				// substring would throw.
				String jarName = oldName.substring(0, oldName.lastIndexOf('.')); // remove
																					// .jar
																					// extension
				String bmv = resJarBMVMap.get(jarName); // get the bmv tag for the
																// jar
				if (bmv == null) {
					logger.error("How we downloaded jar file '{}' but its bmv tag is missing? Returning original name",
							jarName);
					// Entries with no known tag keep their name and are not added to
					// downloadedJars.
					return oldName;
				}
				String newJarFileName = FileUtils.constructTempResourceFileName(jarName, bmv);
				downloadedJars.put(jarName, new File(dstDir.toFile(), newJarFileName));
				return newJarFileName;
			}
		});
		return result;
	}

	/**
	 * Inverts jar→tag into tag→jars and joins the groups with '&', each as tag=jars, with the jars
	 * joined by convertListToCSV. For example, {a=T1, b=T1, c=T2} yields T1's group and T2's
	 * group, such as "T1=a,b&T2=c". Group order follows the HashMap that groupingBy builds, so it
	 * is not fixed.
	 */
	String convertJarMapForRequest(Map<String, String> jarBMVMap) {
		Map<String, List<String>> bmvToJarsMap = jarBMVMap.entrySet().stream()
				.collect(Collectors.groupingBy(Map.Entry::getValue, Collectors.mapping(Map.Entry::getKey, Collectors.toList())));
		return bmvToJarsMap.entrySet().stream()
				.map(entry -> entry.getKey() + "=" + StringUtils.convertListToCSV(entry.getValue()))
				.collect(Collectors.joining("&"));

	}

	IStatus getDownloadJars(String request, Path dstFile) throws IOException {
		OutputStream tmpFileOS = Files.newOutputStream(dstFile, StandardOpenOption.CREATE);
		Downloader downloader = Downloader.getInstance(sourceRepository.getPlatform());
		// The body is the UTF-8 request, gzip-compressed, with the buffer sized to the request
		// length. This needs a non-empty request, because GZIPOutputStream rejects a size of 0.
		// Closing the gzip stream writes the gzip trailer and also closes the stream it wraps.
		return downloader.outputPostData(os -> {
			try (GZIPOutputStream gzipStream = new GZIPOutputStream(os, request.length())) {
				gzipStream.write(request.getBytes(StandardCharsets.UTF_8));
			}
		}).download(remoteURI, 0, tmpFileOS, null);
	}

}
