/*
 * Builds one diagnostic archive. It creates a randomly named staging folder inside outputDirectory
 * and fills it with separate zips of the launcher and Update Manager logs and profile, file-name
 * listings, and a copy of config.properties. When an install directory is given, it adds zips of
 * the install products, fix and history folders, plus the MWS logs if an MWS folder exists.
 * Finally it zips the staging folder into diag_logs_<host>_<datetime>.zip in outputDirectory,
 * deletes the staging folder, prints the result and returns the archive path.
 */
package com.zallador.plm.sum.client.launcher.installer;

import com.zallador.plm.sum.client.launcher.utils.FileDeleter;
import com.zallador.plm.sum.client.launcher.utils.FileUtilsLauncher;
import com.zallador.plm.sum.client.launcher.utils.StringUtility;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CollectLogUtil {

	public static Path collect(Path sumHomePath, Optional<Path> installDirPathOptional,
			Path outputDirectory) throws IOException {

		// A random UUID name keeps this run's intermediate files apart from anything else in
		// outputDirectory.
		Path tempOutputDirectoryPath = outputDirectory.resolve(UUID.randomUUID().toString());
		Path updateManagerPath = sumHomePath.resolve("UpdateManager");

		Files.createDirectories(tempOutputDirectoryPath);

		FileUtilsLauncher.zipFolder(sumHomePath.resolve("logs"),
				tempOutputDirectoryPath.resolve("launcher_logs.zip"));

		FileUtilsLauncher.zipFolder(updateManagerPath.resolve("logs"),
				tempOutputDirectoryPath.resolve("sum_logs.zip"));

		FileUtilsLauncher.zipFolder(updateManagerPath.resolve("profile"),
				tempOutputDirectoryPath.resolve("sum_profile.zip"));

		collectConfigPropertiesFile(sumHomePath.resolve("bin").resolve("config.properties"),
				tempOutputDirectoryPath);

		collectSUMRepositoryPluginsList(updateManagerPath.resolve("repository").resolve("plugins"),
				tempOutputDirectoryPath);

		// Without an install directory, only the SUM home items above are collected.
		if (installDirPathOptional.isPresent()) {

			Path rootInstallDirPath = installDirPathOptional.get();
			Path installDirPath = rootInstallDirPath.resolve("install");

			FileUtilsLauncher.zipFolder(installDirPath.resolve("products"),
					tempOutputDirectoryPath.resolve("Installed_products.zip"));

			FileUtilsLauncher.zipFolder(installDirPath.resolve("fix").resolve("profile"),
					tempOutputDirectoryPath.resolve("Install_Fix_profile.zip"));

			FileUtilsLauncher.zipFolder(installDirPath.resolve("fix").resolve("logs"),
					tempOutputDirectoryPath.resolve("Install_Fix_logs.zip"));

			collectInstallFixBackupList(installDirPath.resolve("fix").resolve("backup"),
					tempOutputDirectoryPath);

			FileUtilsLauncher.zipFolder(installDirPath.resolve("history"),
					tempOutputDirectoryPath.resolve("History_.zip"));

			Path mwsRootPath = rootInstallDirPath.resolve("MWS");

			// MWS items are gathered only when an MWS folder exists under the install root.
			if (Files.exists(mwsRootPath)) {

				FileUtilsLauncher.zipFolder(mwsRootPath.resolve("bin").resolve("logs"),
						tempOutputDirectoryPath.resolve("MWS_logs_logs.zip"));

				// From bin, only paths ending in ".log" pass the filter into this zip.
				FileUtilsLauncher.zipFolder(mwsRootPath.resolve("bin"),
						tempOutputDirectoryPath.resolve("MWS_logs_bin.zip"),
						path -> path.toString().endsWith(".log"));

				collectMWSInstanceLogs(mwsRootPath.resolve("server"), tempOutputDirectoryPath);
			}
		}

		// The archive is written next to the staging folder, not inside it, so zipping that folder
		// does not include the archive itself.
		Path outputFile = outputDirectory.resolve(
				String.format("diag_logs_%s_%s.zip", Utils.getHostname(), StringUtility.getCurrentDateTimeString()))
				.normalize();

		FileUtilsLauncher.zipFolder(tempOutputDirectoryPath, outputFile);

		// The staging folder is deleted only after the archive is written; an IOException from
		// zipFolder propagates first and leaves the folder in place.
		FileDeleter.deleteFolder(tempOutputDirectoryPath.toFile());

		// The resource text is used as a format string whose placeholder receives the absolute
		// archive path.
		System.out.printf(Utils.getResource("Launcher.SuccessfullyCreatedDiagLogsMessage") + "%n",
				outputFile.toAbsolutePath().toString());

		return outputFile;
	}

	private static void collectInstallFixBackupList(Path installFixBackupPath,
			Path outputDirectoryPath) throws IOException {
		// A missing folder is skipped and no listing file is written.
		if (Files.notExists(installFixBackupPath)) {
			return;
		}

		// Only the file names are recorded, not the file contents.
		FileUtilsLauncher.writeToFile(FileUtilsLauncher.getFileNamesFromDirectory(installFixBackupPath),
				outputDirectoryPath.resolve("InstallFixBackupList.txt"));
	}

	private static void collectSUMRepositoryPluginsList(Path sumRepositoryPluginsPath,
			Path outputDirectoryPath) throws IOException {
		if (Files.notExists(sumRepositoryPluginsPath)) {
			return;
		}

		FileUtilsLauncher.writeToFile(FileUtilsLauncher.getFileNamesFromDirectory(sumRepositoryPluginsPath),
				outputDirectoryPath.resolve("SumRepositoryPluginsList.txt"));
	}

	private static void collectConfigPropertiesFile(Path configPropertiesPath,
			Path outputDirectoryPath) throws IOException {
		if (Files.notExists(configPropertiesPath)) {
			return;
		}

		FileUtilsLauncher.copyFile(configPropertiesPath, outputDirectoryPath.resolve("config.properties"));
	}

	/**
	 * Lists the immediate subdirectories of the MWS server folder; if listing fails, pathList
	 * stays null and nothing is archived.
	 */
	private static void collectMWSInstanceLogs(final Path path, final Path tempOutputDirectoryPath) {
		List<Path> pathList = null;
		try (final Stream<Path> listSrcPaths = Files.list(path);) {
			pathList = listSrcPaths.filter(dir -> Files.isDirectory(dir))
					.collect(Collectors.toList());
		} catch (final IOException ioException) {
			// do nothing
		}

		archiveMWSInstanceLogs(pathList, tempOutputDirectoryPath);
	}

	private static void archiveMWSInstanceLogs(final List<Path> pathList,
			final Path tempOutputDirectoryPath) {
		if (pathList != null && !pathList.isEmpty()) {
			
			pathList.forEach(path->{
				try {
					// Each instance folder's logs go into "<instance>_logs.zip", for example
					// server/default gives default_logs.zip; a failure is swallowed so the other
					// instances are still archived.
					FileUtilsLauncher.zipFolder(path.resolve("logs"), tempOutputDirectoryPath
							.resolve(path.getFileName().toString() + "_" + "logs" + ".zip"));
				} catch (IOException ioexception) {
					// do nothing
				}
			});
		}
	}

}
