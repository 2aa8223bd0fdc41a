package com.zallador.plm.sd.repository.manager.data;

import com.zallador.plm.sd.repository.manager.utils.RepoManUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Extracts data from dataserve.conf
 */
public class DataserveConfParser {

    private File dataserveConf;

    private Properties dataserveProps;

    private static final String SKIP_TO_EXTRACT_REPOSITORIES = "$skipToExtractRepositories";
    private static final String ALL_EXCEPT_BUILD_REF = "$sandbox_custom{\"allExceptBuildRef\"}";
    private static final String BUILD_REF = "$sandbox_custom{\"buildRef\"}";
    private static final String SHA256_CHECKSUMS = "$sha256_checksums";

    public DataserveConfParser() {
    }

    /**
     * Constructor with dataserve conf.
     * 
     * @param dataserveConf
     */
    public DataserveConfParser(File dataserveConf) {
        this.dataserveConf = dataserveConf;
    }

    /**
     * Parses the dataserve conf file when given via constructor.
     */
    public void init() {
        this.dataserveProps = loadDataserveConfAsProperties(dataserveConf.toPath());
    }

    /**
     * Parses the dataserve conf file from given path.
     * 
     * @param path
     */
    public void init(Path path) {
        this.dataserveProps = loadDataserveConfAsProperties(path);
    }

    /**
     * Return the properties from the dataserve conf file.
     * 
     * @return
     */
    public Properties getProperties() {
        return dataserveProps;
    }

    /**
     * Property '$skipToExtractRepositories' represents the set of components that should be skipped.
     * The components are separated by commas.
     * 
     * @return the list of components that should be skipped.
     */
    public Set<String> getComponentsToBeSkipped() {
        String componentsToBeSkipped = dataserveProps.getProperty(SKIP_TO_EXTRACT_REPOSITORIES);

        Set<String> componentsSet = new HashSet<>();
        if (componentsToBeSkipped != null && !componentsToBeSkipped.isEmpty()) {
            // Entries are not trimmed, so "a, b" yields "a" and " b"; an input of ",," gives an
            // empty set.
            componentsSet.addAll(Arrays.asList(componentsToBeSkipped.split(",")));
        }
        return componentsSet;
    }

    /**
     * Check whether SHA-256 checksum checking is enabled.
     * 
     * @return true if SHA256 check is enabled otherwise false.
     */
    public boolean isSha256Enabled() {
        // Only the exact value "1" enables the check; "true" or "yes" do not.
        return "1".equalsIgnoreCase(dataserveProps.getProperty(SHA256_CHECKSUMS));
    }

    /**
     * Property 'allExceptBuildRef' represents the set of components with their respective build references.
     * Entries are separated by commas; within an entry the component and its references are separated by colons.
     * 
     * @return the map of components as keys and as values the list of references of the respective data as in
     *         source-server.
     */
    public Map<String, Set<String>> getAllExceptBuildRef() {
        return getBuildRefLikeAsMap(ALL_EXCEPT_BUILD_REF);
    }

    /**
     * Property 'buildRef' represents the set of components that should be installed with the respective
     * build references as in source-server. The components are separated by commas.
     * 
     * @return the map of components as keys and as values the list of references of the respective data as in
     *         source-server.
     */
    public Map<String, Set<String>> getBuildRef() {
        return getBuildRefLikeAsMap(BUILD_REF);
    }

    /**
     * Retrieves the value of the split component in 'buildRef' or 'allExceptBuildRef' property.
     * 
     * @param property 'allExceptBuildRef' or 'buildRef' property.
     * @return the map of components as keys and as values the list of references of the respective data as in
     *         source-server.
     */
    private Map<String, Set<String>> getBuildRefLikeAsMap(String property) {
        // Returns an empty map when the property is missing or empty, never null.
        String buildRefLike = dataserveProps.getProperty(property);

        Map<String, Set<String>> buildRefLikeResult = new HashMap<>();
        if (buildRefLike != null && !buildRefLike.isEmpty()) {
            String[] sandboxBuildsEntities = buildRefLike.split(",");
            for (String sandboxBuildEntity : sandboxBuildsEntities) {
                if (!sandboxBuildEntity.isEmpty()) {
                    // An entry with no colon maps the component to an empty reference set.
                    if (!sandboxBuildEntity.contains(":")) {
                        buildRefLikeResult.put(sandboxBuildEntity, new HashSet<String>());
                    } else {
                        // Example: "c1:r1::r2" gives c1 -> {r1, r2}; empty parts are dropped, and
                        // ":r1" is ignored because the component name is empty.
                        String[] splitEntities = sandboxBuildEntity.split(":");

                        String sandbox = splitEntities[0];
                        if (!sandbox.isEmpty()) {
                            Set<String> buildsSet = new HashSet<>();
                            for (int i = 1; i < splitEntities.length; i++) {
                                String build = splitEntities[i];
                                if (!build.isEmpty()) {
                                    buildsSet.add(build);
                                }
                            }
                            // A component listed more than once gets the union of all its
                            // references.
                            Set<String> availableBuildSet = buildRefLikeResult.get(sandbox);
                            if (availableBuildSet == null) {
                                availableBuildSet = new HashSet<>();
                            }
                            availableBuildSet.addAll(buildsSet);
                            buildRefLikeResult.put(sandbox, availableBuildSet);
                        }
                    }
                }
            }
            return buildRefLikeResult;
        } else {
            return buildRefLikeResult;
        }
    }

    /**
     * Extract the dataserve conf file as properties.
     * 
     * @param path dataserve conf path
     */
    private Properties loadDataserveConfAsProperties(Path path) {
        Properties properties = new Properties();
        // A missing or unreadable file is only logged, leaving an empty Properties object, so
        // every getter then behaves as if no keys were set.
        try (InputStream in = Files.newInputStream(path)) {
            properties.load(in);
        } catch (IOException e) {
            RepoManUtils.log("Cannot load dataserve conf file!\n" + e.getMessage());
        }
        return properties;
    }
}
