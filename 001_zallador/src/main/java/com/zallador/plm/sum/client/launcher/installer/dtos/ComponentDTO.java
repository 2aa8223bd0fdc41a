package com.zallador.plm.sum.client.launcher.installer.dtos;

import java.util.Objects;

/**
 * One component (java, equinox, core or launcher) of a component response: its version, the
 * checksum of its zip, the download URL and the file name. Two components are equal when all
 * these values are equal.
 *
 */
public final class ComponentDTO {
    /**
     * All fields are final and set once, so a component never changes after construction.
     */
    private final String type;
    private final String version;
    private final String checksum;
    private final String url;
    private final String name;

    public ComponentDTO(String type, String version, String checksum, String url, String name) {
        this.type = type;
        this.version = version;
        this.checksum = checksum;
        this.url = url;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getVersion() {
        return version;
    }

    public String getChecksum() {
        return checksum;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ComponentDTO)) {
            return false;
        }
        ComponentDTO other = (ComponentDTO) obj;
        // Null fields count as equal to null. hashCode below uses the same five fields, so equal
        // components share a hash and can serve as map and set keys.
        return Objects.equals(type, other.type) && Objects.equals(version, other.version)
                && Objects.equals(checksum, other.checksum) && Objects.equals(url, other.url)
                && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, version, checksum, url, name);
    }
}
