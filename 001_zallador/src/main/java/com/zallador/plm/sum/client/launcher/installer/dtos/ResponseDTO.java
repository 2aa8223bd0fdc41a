/*
 * Immutable holder for the java, equinox, launcher and core components of one response, plus its
 * platform, version and repo, assembled only through the nested Builder. The constructor also
 * indexes the four components under the fixed keys "java", "equinox", "core" and "launcher".
 * getComponents exposes that index read-only, and MapperDTO reads it to merge responses.
 */
package com.zallador.plm.sum.client.launcher.installer.dtos;

import com.zallador.plm.sum.client.launcher.utils.Constants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The response DTO for the java, equinox, launcher and core components.
 *
 */
public final class ResponseDTO {
    private final ComponentDTO java;
    private final ComponentDTO equinox;
    private final ComponentDTO laucnher;
    private final ComponentDTO core;
    private final Constants.PlatformCodeEnum platform;
    private final String version;
    private final String repo;
    /**
     * Always holds exactly these four keys after construction. A value is null when the builder
     * never set that component, which is why MapperDTO drops nulls after merging.
     */
    private final Map<String, ComponentDTO> map = new HashMap<>();

    /**
     * Private, so instances come only from Builder.build.
     */
    private ResponseDTO(ComponentDTO java, ComponentDTO equinox, ComponentDTO laucnher, ComponentDTO core,
                        Constants.PlatformCodeEnum platform, String version, String repo) {
        this.java = java;
        this.equinox = equinox;
        this.laucnher = laucnher;
        this.core = core;
        this.platform = platform;
        this.version = version;

        this.map.put("java", java);
        this.map.put("equinox", equinox);
        this.map.put("core", core);
        this.map.put("launcher", laucnher);
        this.repo = repo;
    }

    public ComponentDTO getJava() {
        return java;
    }

    public ComponentDTO getEquinox() {
        return equinox;
    }

    public ComponentDTO getLaucnher() {
        return laucnher;
    }

    public ComponentDTO getCore() {
        return core;
    }

    public Constants.PlatformCodeEnum getPlatform() {
        return platform;
    }

    public String getVersion() {
        return version;
    }

    public String getRepo() {
        return repo;
    }

    /**
     * Returns a read-only view of the map rather than a copy. The map is filled only in the
     * constructor, so the view never changes.
     */
    public Map<String, ComponentDTO> getComponents() {
        return Collections.unmodifiableMap(this.map);
    }

    /**
     * Each setter returns the same builder for chaining. Unset fields stay null, and a later call
     * for the same field overwrites an earlier one.
     */
    public static class Builder {
        private ComponentDTO java;
        private ComponentDTO equinox;
        private ComponentDTO laucnher;
        private ComponentDTO core;
        private Constants.PlatformCodeEnum platform;
        private String version;
        private String repo;

        public Builder setJava(ComponentDTO java) {
            this.java = java;
            return this;
        }

        public Builder setEquinox(ComponentDTO equinox) {
            this.equinox = equinox;
            return this;
        }

        public Builder setLaucnher(ComponentDTO laucnher) {
            this.laucnher = laucnher;
            return this;
        }

        public Builder setCore(ComponentDTO core) {
            this.core = core;
            return this;
        }

        /**
         * Routes a component by its type string, matched case-sensitively. Any string other than
         * the four known keys lands in the java slot, so for example "Core" replaces java. A null
         * type throws NullPointerException from the String switch.
         */
        public Builder setComponent(String type, ComponentDTO component) {
            switch (type) {
                case "core":
                    this.setCore(component);
                    break;
                case "launcher":
                    this.setLaucnher(component);
                    break;
                case "equinox":
                    this.setEquinox(component);
                    break;
                case "java":
                    this.setJava(component);
                    break;
                default:
                    this.setJava(component);
            }
            return this;
        }

        public Builder setPlatform(Constants.PlatformCodeEnum platform) {
            this.platform = platform;
            return this;
        }

        public Builder setVersion(String version) {
            this.version = version;
            return this;
        }

        public Builder setRepo(String repo) {
            this.repo = repo;
            return this;
        }

        public ResponseDTO build() {
            return new ResponseDTO(this.java, this.equinox, this.laucnher, this.core, this.platform,
                    this.version, this.repo);
        }
    }
}
