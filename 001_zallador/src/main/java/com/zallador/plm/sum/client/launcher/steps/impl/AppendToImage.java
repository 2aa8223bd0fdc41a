/*
 * Updates an existing zipped image in place with components already downloaded to the SUM temp
 * directory. run chains a server check, an image content check and two platform checks, then
 * updateImage; the chain stops at the first non-OK status. When the context holds an image update
 * request, updateImage hands the image to safeUpdate, which backs it up and restores it if
 * applyUpdateRequest or validateImageIntegrity fails. applyUpdateRequest opens the image as a zip
 * file system and deletes removed entries, copies added ones found by checksum, then rewrites
 * components/response.json. The older helpers share the need field: updateLauncherComponents acts
 * only after updateOldResponse has set it.
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.installer.dtos.ComponentDTO;
import com.zallador.plm.sum.client.launcher.installer.dtos.MapperDTO;
import com.zallador.plm.sum.client.launcher.installer.dtos.UpdateRequestDTO;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.steps.AbstractAction;
import com.zallador.plm.sum.client.launcher.utils.DtoParsers;
import com.zallador.plm.sum.client.launcher.utils.DtoSerializers;
import com.zallador.plm.sum.client.launcher.utils.Pair;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

/**
 * Updates an existing image with the downloaded components.
 */
public class AppendToImage extends AbstractAction {
  /**
   * Shared success status returned by every check here; its source name is that of Utils, not of
   * this class.
   */
  public static final IStatus OK_STATUS = new Status(Utils.class.getSimpleName(), Code.OK, null, null);
  /**
   * Absolute path of the mapper file inside the image's zip file system.
   */
  protected static final String RESPONSE_JSON_PATH = "/components/response.json";
  /**
   * Set by updateOldResponse and read by updateLauncherComponents; it starts false, so
   * updateLauncherComponents changes nothing unless updateOldResponse ran first with a non-empty
   * update map.
   */
  boolean need;

  /**
   * Checks for the image platform.
   * @param imagePlatform the image platform
   * @param imageArg the image name argument
   * @return status of checking for platform
   */
  public IStatus checksForPlatform(String imagePlatform, String imageArg) {
    SUMLogger.logDebug("Checking for platform of the given image...");
    // Only null fails; any non-null string, even an empty one, passes.
    if (imagePlatform == null) {
      SUMLogger.logDebug("There is no set platform in the given image!");
      return new Status(getClass().getSimpleName(), Code.ERROR_NULL_IMAGE_PLATFORM, 
             "There is no platform information (for " + imagePlatform + ") in the given image: " + imageArg, null);
    }
    SUMLogger.logDebug("Successful check! Found platform: " + imagePlatform);
    return OK_STATUS;
  }
  
  /**
   * Checks for suitable platform of the image and components.
   * @param imagePlatform the image platform
   * @param serverPlatform the server platform
   * @return status of checking for suitable platform
   */
  public IStatus checksForSuitablePlatform(String imagePlatform, String serverPlatform) {
    SUMLogger.logDebug("Checking for consistent platforms...");
    // The comparison is case-sensitive, so "W64" and "w64" count as different platforms;
    // imagePlatform must be non-null, which run ensures by calling checksForPlatform first.
    if (!imagePlatform.equals(serverPlatform)) {
      SUMLogger.logDebug("The image platform " + imagePlatform 
          + " is not the same as the one coming with the components: " + serverPlatform);
      String message = "You cannot add " + serverPlatform + " fixes to an image that already contains " + imagePlatform + " fixes.";
      SUMLogger.logError(message);
      return new Status(getClass().getSimpleName(), Code.ERROR_DIFFERENT_PLATFORM, message, null);
    }
    SUMLogger.logDebug("Successful check! The platform in the image " + imagePlatform 
        + " is the same as the one coming with the components " + serverPlatform);
    return OK_STATUS;
  }
  
  /**
   * Updates response.json file which contains the map of component names and versions.
   * @param responseFile the path of the response json file
   * @return the status of updating.
   */
  protected IStatus updateOldResponse(String responseFile) {
    // The update is needed only when the context lists at least one image component to replace.
    need = !context.getUpdateImageComponents().isEmpty();
    if (need) {
      SUMLogger.logDebug("Updating the file, containing components versions...");
      // delete response file
      File response = new File(responseFile);
      // A failed delete returns before the new file is written, leaving no partial response file.
      if (response.exists()) {
        try {
          FileUtils.forceDelete(response);
        } catch (IOException e) {
          return new Status(getClass().getSimpleName(), 
                 Code.ERROR_DELETING_TMP_FILE, e.getMessage(), e);
        }
      }
      
      // add response file
      try (PrintWriter file = new PrintWriter(responseFile, "UTF-8")) {
        // Writes the current mapper's response text as UTF-8.
        file.print(context.getMapper().getResponse());
      } catch (IOException e) {
        return new Status(getClass().getSimpleName(), Code.ERROR_WRITE_JSON_TO_FILE, e.getMessage(), e);
      }
      
      SUMLogger.logDebug("Successful update!");
    }
    return OK_STATUS;
  }
  
  /**
   * Updates single component.
   * @param fs a file system for zipped image
   * @param component the component which will replace the existing old archive
   * @param destination the destination archive which need to be replaced by the updated
   * @return status of updating single component.
   */
  protected IStatus updateSingleComponent(FileSystem fs, File component, String destination) {
    String componentPath =component.getPath();
    Path filePath = Paths.get(componentPath);
    Path zipPath = fs.getPath(destination);
    SUMLogger.logDebug("Replacing " + zipPath + " with " + filePath 
        + " (!the original name remains the same, replace only file content!)");
    
    try {
      boolean isV10Component = false;
      // Only .zip sources can be v10 components; the name after the last separator is tested, e.g.
      // ".../tmp/foo.zip" gives "foo.zip".
      if (componentPath.endsWith(".zip")) {
        int indexOfLastSeparator = componentPath.lastIndexOf(File.separator);
        String componentName = (indexOfLastSeparator != -1) ? componentPath.substring(indexOfLastSeparator + 1) : componentPath;
        isV10Component = Utils.isV10Component(componentName);
      }
      if (isV10Component) {
        // A v10 component overwrites the destination entry under its existing name.
        Files.copy(filePath, zipPath, StandardCopyOption.REPLACE_EXISTING);
      } else {
        // A non-v10 component first removes the old entry; a missing entry is only logged.
        if (Files.exists(zipPath)) {
          Files.delete(zipPath);
        } else {
          SUMLogger.logDebug("File " + zipPath + "should be deleted but does not exists.");
        }

        // archives take the file name of the new component
        if (zipPath.getFileName().toString().endsWith(".zip")) {
          String oldName = zipPath.getFileName().toString();
          String newName = filePath.getFileName().toString();
          // The new file name replaces every occurrence of the old one in the path, e.g.
          // "/components/foo.zip" with source "foo_11.2.zip" becomes "/components/foo_11.2.zip".
          String newPathStr = zipPath.toString().replace(oldName, newName);
          zipPath = fs.getPath(newPathStr);
        }
        // This copy has no REPLACE_EXISTING option, so an existing target throws and falls into
        // the retry below.
        Files.copy(filePath, zipPath);
      }
    } catch (IOException e) {
      // A copy that fails inside the zip file system is retried over an existing entry; only a
      // failure of that retry is reported.
      try {
        Files.copy(filePath, zipPath, StandardCopyOption.REPLACE_EXISTING);
      } catch (IOException e1) {
        return new Status(getClass().getSimpleName(), Code.ERROR_UPDATING_IMAGE, e1.getMessage(), e1);
      }
    }
    
    SUMLogger.logDebug("Successful replacement!");
    return OK_STATUS;
  }
  
  /**
   * Updates launcher components.
   * Replaces the components which need an update and response.json in the image.
   * @param imageArg the image name
   * @param sumHome the home of SUM
   * @return status of updating
   */
  protected IStatus updateLauncherComponents(String imageArg, String sumHome) {
    Path imagePath = Paths.get(imageArg);
    IStatus s = OK_STATUS;
    if (need) {
      // Opens the image as a zip file system; entries written here reach the image file when fs is
      // closed at the end of the try block.
      try (FileSystem fs = FileSystems.newFileSystem(imagePath, AppendToImage.class.getClassLoader())) {
        for (Map.Entry<String, String> componentForUpdateEntry : context.getUpdateImageComponents().entrySet()) {
          // The update map holds component name to checksum, the checksum map holds temp file name
          // to checksum; the first temp file whose checksum matches names the downloaded archive.
          Optional<String> optionalFileNameInTemp = context.getFileChecksums().entrySet().stream()
              .filter(kvp -> kvp.getValue().equals(componentForUpdateEntry.getValue()))
              .map(Map.Entry::getKey)
              .findFirst();
          if (!optionalFileNameInTemp.isPresent()) {
            String errorMsg = "Component " + componentForUpdateEntry.getKey() + " which need be updated is not downloaded in temp dir!";
            SUMLogger.logError(errorMsg);
            // Thrown rather than returned as a status, so it is not caught by the IOException
            // handler and leaves this method.
            throw new IllegalStateException(errorMsg);
          }
          File component = new File(sumHome + TMP_DIR + File.separator  + optionalFileNameInTemp.get() + ".zip");
          // A missing temp archive is skipped only when the image mapper reports mocked v11
          // components; otherwise updateSingleComponent handles the missing source.
          if (!component.exists() && context.getMapperForImage() != null && context.getMapperForImage().isMockedV11Components()) {
            // the image mapper mocks some v11 components, so missing ones are skipped
            continue;
          }
          
          // Each component replaces "/components/<name>.zip" in the image.
          s = updateSingleComponent(fs, component, "/components/" + componentForUpdateEntry.getKey() + ".zip");
        }
        if (s.isOK()) {
          // The response file keeps its name in the image because RESPONSE_JSON_PATH does not end
          // with ".zip".
          File component = new File(sumHome + TMP_DIR + File.separator  + "response.json");
          s = updateSingleComponent(fs, component, RESPONSE_JSON_PATH);
        }
        if (!s.isOK()) {
          return s;
        }
      } catch (IOException e) {
        // Covers failures to open or close the zip file system.
        return new Status(getClass().getSimpleName(), Code.ERROR_WITH_EXISTING_IMAGE, e.getMessage(), e);
      }
    } 
    return OK_STATUS;
  }
  
  /**
   * Check if the file exists in zip
   * @param file relative path of file
   * @param imageFile the image from which the content should be result
   * @return if file exists.
   */
  public boolean searchForElement(String file, ZipFile imageFile) {
    // Splits the name on "_" after removing ".zip", e.g. "components/foo_11.2.zip" gives name
    // "components/foo", version "11.2" and marks it as a v11 component; a name with no "_" has an
    // empty version.
    String[] fileTokens = file.replace(".zip", "").split("_");
    String fileName = fileTokens[0];
    boolean isSUM11Component = fileTokens.length > 1;
    String fileVersion =  isSUM11Component ? fileTokens[1] : "";
    
    // An exact entry name match is enough.
    ZipEntry zipEntry = imageFile.getEntry(file);
    if (zipEntry == null) {
      // Without an exact match, candidates are entries containing the name, followed by "_" for
      // v11 names.
      List<String> filteredEntities = imageFile.stream()
          .filter(entry -> entry.getName().contains(isSUM11Component ? (fileName + "_") : fileName))
          .map(ZipEntry::getName)
          .collect(Collectors.toList());
      for (String entry : filteredEntities) {
        String[] entryTokens = entry.replace(".zip", "").split("_");
        String entryName = entryTokens[0];
        String entryVersion =  entryTokens.length > 1 ? entryTokens[1] : "";
        // The first candidate with the same name and valid versions of equal length decides: the
        // image entry counts as present when its version compares at or above the requested one,
        // e.g. image "foo_11.3" against requested "foo_11.2".
        if (entryName.equals(fileName) && Utils.isValidVersion(entryVersion) 
                && Utils.isValidVersion(fileVersion)
                && entryVersion.length() == fileVersion.length()) {
          return Utils.compareVersions(entryVersion, fileVersion) >= 0;
        }
      }
      // No candidate qualified, so the element counts as absent.
      return false;
    }
    return true;
  }
  
  /**
   * Verifies image file - searches for all components in mapper and response.json.
   * 
   * @param imageStr the image name
   * @return status of verifying
   */
  public IStatus verifyImageFile(String imageStr) {
    // The returned map must accept put, since two fixed entries are added to it below.
    Map<String, List<String>> componentsByName = Utils.getLauncherComponentsStructure(context.getMapperForImage(), 
                                                                                      context.getFileChecksums());
    componentsByName.put("components", new ArrayList<String>(Collections.singletonList("components")));
    componentsByName.put("response.json", new ArrayList<String>(Collections.singletonList("response.json")));
    
    try (ZipFile imageFile = new ZipFile(imageStr)) {
      // search for all components
      for (Map.Entry<String, List<String>> entry : componentsByName.entrySet()) {
        for (String currentFile : entry.getValue()) {
          // The "components" entry is treated as a directory and only logged, never searched.
          String fileType = "components".equals(currentFile) ? "directory" : "file";
          if ("file".equals(fileType)) {
            currentFile = "components/" + currentFile;
            SUMLogger.logDebug("Searching for '" + currentFile +  "' " + fileType);
            // A missing file is tolerated when Utils.isAlreadyExists reports its component key as
            // already present for this context.
            if (!searchForElement(currentFile, imageFile) && !Utils.isAlreadyExists(entry.getKey(), context)) {
              return new Status(getClass().getSimpleName(), Code.ERROR_IN_GIVEN_IMAGE, 
                       "The given image " + imageStr + " does not contain '" + currentFile +  "' " + fileType 
                      + ". Please, verify that the image file contains all needed Update Manager components!", null);
            }
          }
          SUMLogger.logDebug("The given image contains '" + currentFile +  "' " + fileType);
        }
      }
    } catch(IOException e) {
      // Covers an image that cannot be opened or read as a zip file.
      return new Status(getClass().getSimpleName(), Code.ERROR_LOADING_ZIP_FILE, 
                 "Cannot load the given image " + imageStr + ". It might be broken or corrupted.", e);
    }
    
    return OK_STATUS;
  }
  
  @Override
  public IStatus run() {
    final String sumHome = StepContext.getSumHome();
    // The image to append to is the value of the "-createImage" argument.
    String imageArg = context.getLauncherArgs().getImageArgs().get("-createImage");
    SUMLogger.logInfo("The existing image file " + imageArg + " will be updated");
    SUMLogger.logInfo("");
    // Steps run in order and stop at the first failure, so the platform checks never run on an
    // image that failed verification.
    IStatus s = chain(
        () -> checkIfTheServerIsUp(),
        () -> verifyImageFile(imageArg),
        () -> checksForPlatform(context.getMapperForImage().getPlatform(), imageArg),
        () -> checksForSuitablePlatform(context.getMapperForImage().getPlatform(), context.getMapper().getPlatform()),
        () -> updateImage(imageArg, sumHome)
    );
    if (!s.isOK()) {
      return createStatus(s);
    }
    SUMLogger.logInfo("Update successful");
    SUMLogger.logInfo("");
    return createStatus(new Status(getClass().getSimpleName(), Code.OK, null, null));
  }

  private IStatus updateImage(String imageArg, final String sumHome) {
    final UpdateRequestDTO updateRequest = context.getImageUpdateRequest();
    Path imagePath = Paths.get(imageArg).toAbsolutePath();
    // Without an update request the image is left untouched and the step succeeds.
    if (updateRequest != null) {
      // Validation runs only after the request applied cleanly; a failure of either step makes
      // safeUpdate restore the backup.
      final Function<Path, IStatus> operation = path -> {
        return chain(
            () -> applyUpdateRequest(path, sumHome, updateRequest),
            () -> validateImageIntegrity(path)
        );
      };
      return safeUpdate(imagePath, operation);
    }
    return OK_STATUS;
  }

  private IStatus validateImageIntegrity(final Path imagePath) {
    SUMLogger.logDebug("Validaation image file " + imagePath);
    // The pair holds the response.json text and the status of reading it; the text is used only
    // when the status is OK.
    final Pair<String, IStatus> res = context.getUtils().getResponseJSONFromImage(imagePath);
    if (!res.getSecond().isOK()) {
      SUMLogger.logDebug("Failed to read mapper from image");
      return res.getSecond();
    }
    
    MapperDTO mapper = null;
    try {
      SUMLogger.logDebug("Content of resonse.json " + res.getFirst());
      // Parser failures surface as RuntimeException and are reported as a load error.
      mapper = DtoParsers.parseMapper(res.getFirst());
    } catch (RuntimeException e) {
      return new Status(getClass().getSimpleName(), Code.ERROR_LOADING_ZIP_FILE, "Failed to parse response.json", e);
    }
    
    try {
      final Map<ComponentDTO, List<String>> components = context.getUtils().getComponentsFromImage(imagePath, mapper.getComponents());
      for (final ComponentDTO component : mapper.getComponents()) {
        // Each component listed in the image's own mapper must appear as a key in the map of
        // components found in the image.
        if (!components.containsKey(component)) {
          return new Status(getClass().getSimpleName(), Code.ERROR_IN_GIVEN_IMAGE, 
              "Cannot find component: " + component.getName());
        } else {
          SUMLogger.logDebug("Found component: " + component.getName() + " (" + components.get(component)+ ")");
        }
      }
    } catch (IllegalStateException e) {
      return new Status(getClass().getSimpleName(), Code.ERROR_IN_GIVEN_IMAGE, "Failed to retrive component checksums", e);
    }
    return OK_STATUS;
  }

  private IStatus applyUpdateRequest(final Path path, final String sumHome, final UpdateRequestDTO updateRequest) {
    // Changes are written to the image when fs closes, including on an early error return, which
    // is why safeUpdate restores the backup on failure.
    try (FileSystem fs = FileSystems.newFileSystem(path, AppendToImage.class.getClassLoader())) {
      // Removals first 
      for (final ComponentDTO component : updateRequest.getRemovals()) {
        for (final String fileName : updateRequest.getComponentPaths(component)) {
          final Path dest = fs.getPath("components", fileName);
          SUMLogger.logDebug("Deleting component " + dest.toString());
          // Entries already missing are ignored.
          Files.deleteIfExists(dest);
        }
      }
      
      // Additions
      for (final ComponentDTO component : updateRequest.getAdditions()) {
        // The temp file name is the key whose checksum matches the component's, without the ".zip"
        // extension.
        final Optional<String> opt = context.getFileChecksums().entrySet().stream()
            .filter(e -> component.getChecksum().equals(e.getValue()))
            .map(e -> {
              return e.getKey();
            })
            .findFirst();
        
        if (opt.isPresent()) {
          final String fileName = opt.get() + ".zip";
          final Path source = Paths.get(sumHome, TMP_DIR, fileName);
          final Path dest = fs.getPath("components", fileName);
          SUMLogger.logDebug("Writing component " + dest.toString());
          // An addition overwrites any entry of the same name.
          Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING);
        } else {
          final String errorMsg = "Component " + component.getName() + " which need be updated is not downloaded in temp dir!";
          SUMLogger.logError(errorMsg);
          // Returns an error status when a component to add was not downloaded; changes made so
          // far stay in the zip file system.
          return new Status(getClass().getSimpleName(), Code.ERROR_CREATING_IMAGE, errorMsg);
        }
      }
      
      // Write mapper
      SUMLogger.logDebug("Updating the file, containing components versions...");
      final String raw = DtoSerializers.serializeMapper(updateRequest.getNewMapper());
      final Path dest = fs.getPath("components", "response.json");
      // Creates response.json if absent, otherwise truncates and overwrites it.
      Files.write(dest, raw.getBytes(StandardCharsets.UTF_8), StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE);
      
      SUMLogger.logDebug("Successful update!");
    } catch (final IOException e) {
      return new Status(getClass().getSimpleName(), Code.ERROR_LOADING_ZIP_FILE, 
          "Cannot load the given image " + path + ". It might be broken or corrupted.", e);
    }
    return OK_STATUS;
  }
  
  private IStatus safeUpdate(final Path image, final Function<Path, IStatus> updateOperation) {
    SUMLogger.logDebug("Will create backup for image before update");
    
    // The backup lives in the SUM home tmp directory, named with the current time in milliseconds.
    final Path backup = getTempFile("backup-" + System.currentTimeMillis());
    // Set only when restoring fails, so that clean keeps the backup.
    final AtomicBoolean keepBackup = new AtomicBoolean();
    
    final Runnable restore = () -> {
      SUMLogger.logError("Image update has failed. Restoring backup");
      try {
        Files.copy(backup, image, StandardCopyOption.REPLACE_EXISTING);
      } catch (IOException e1) {
        SUMLogger.logError("Failed to restoring the original image, its backup stays in " + backup, e1);
        keepBackup.set(true);
      }
    };
    
    final Runnable clean = () -> {
      if (Files.exists(backup) && !keepBackup.get()) {
        try {
          SUMLogger.logDebug("Delete backup file: " + backup);
          Files.delete(backup);
        } catch (IOException e1) {
          SUMLogger.logWarn("Failed to delete backup file " + backup, e1);
        }
      }
    };

    // Backup
    try {
      // Copy without REPLACE_EXISTING, so an existing file at the backup path makes the backup
      // fail.
      Files.copy(image, backup);
    } catch (final IOException e) {
      clean.run();
      final String errorMsg = "Failed to backup the image " + image + " file to the tmp directory";
      SUMLogger.logError(errorMsg);
      return new Status(getClass().getSimpleName(), Code.ERROR_CREATING_IMAGE, errorMsg, e);
    }
    
    SUMLogger.logDebug("Backup file: " + backup);
    
    // Execute
    try {
      // A non-OK status and a thrown exception both trigger restore before clean runs.
      final IStatus s = updateOperation.apply(image);
      if(!s.isOK()) {
        restore.run();
        return s;
      }
    } catch (Exception e) {
      restore.run();
      return new Status(getClass().getSimpleName(), Code.ERROR_CREATING_IMAGE, "Image update failed", e);
    } finally {
      // The backup is deleted unless a restore failed; then it is the only copy of the image.
      clean.run();   
    }
    
    return OK_STATUS;
  }
  
  private Path getTempFile(final String name) {
    // Resolves sumHome/tmp/<name> as an absolute path.
    return StepContext.getSumHomePath().resolve("tmp").resolve(name).toAbsolutePath();
  }

  @SafeVarargs
  private final IStatus chain(final Supplier<IStatus> ... operations) {
    for (final Supplier<IStatus> operation : operations) {
      final IStatus s = operation.get();
      if(s != null && !s.isOK()) {
        return s;
      }
    }
    return OK_STATUS;
  }
  
  @Override
  public boolean toBeExecuted() {
    // Any JVM, OSGi, SUM or launcher update blocks this step.
    boolean needUpdate = context.isUpdateOfJVMNeeded() 
        || context.isUpdateOfOsgiNeeded() 
        || context.isUpdateOfSUMNeeded() 
        || context.isUpdateOfLauncherNeeded();
    
    final UpdateRequestDTO req = context.getImageUpdateRequest();
    // The request must add or remove at least one component; one that only changes the mapper does
    // not qualify.
    final boolean imageNeedUpdate = req != null && (!req.getAdditions().isEmpty() || !req.getRemovals().isEmpty());
    // Components can come either from a running server or from a repository install.
    final boolean isSourceAvailable = context.isUp() || context.isInstallFromRepo();
    return isSourceAvailable
        && "existing_installation".equals(context.getTypeOfProcess())
        && !context.isInstallImage() 
        && context.isCreateImage() 
        && context.isAppendToImage()
        && imageNeedUpdate 
        && !needUpdate
        && !context.isUpdateOnly();
  }
}
