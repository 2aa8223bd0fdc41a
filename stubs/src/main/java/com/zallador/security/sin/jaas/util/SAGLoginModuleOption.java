/*
 * Stand-in for the outside JAAS configuration model: one option (name and value) of a login module.
 */
package com.zallador.security.sin.jaas.util;

public class SAGLoginModuleOption {

    private final String name;
    private final String value;

    public SAGLoginModuleOption(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
