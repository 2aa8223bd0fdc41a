/*
 * Pairs two component responses, either of which may be null, and exposes the union of their
 * non-null components.
 */
package com.zallador.plm.sum.client.launcher.installer.dtos;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds two component responses and merges their components.
 *
 */
public class MapperDTO {
    private final ResponseDTO response10;
    private final ResponseDTO response11;

    public MapperDTO(ResponseDTO response10, ResponseDTO response11) {
        this.response10 = response10;
        this.response11 = response11;
    }

    public ResponseDTO getResponse10() {
        return response10;
    }

    public ResponseDTO getResponse11() {
        return response11;
    }

    /**
     * Builds a new set on every call, so changes to the result never reach the responses. A
     * component found in both responses appears once, as judged by ComponentDTO equality.
     */
    public Set<ComponentDTO> getComponents() {
        Set<ComponentDTO> components = new HashSet<>();
        if (this.response10 != null) {
            components.addAll(this.response10.getComponents().values());
        }
        if (this.response11 != null) {
            components.addAll(this.response11.getComponents().values());
        }
        components.remove(null);
        return components;
    }
}
