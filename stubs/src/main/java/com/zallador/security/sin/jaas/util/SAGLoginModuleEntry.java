/*
 * Stand-in for the outside JAAS configuration model: one login module of a realm, its class name,
 * control flag and options in order.
 */
package com.zallador.security.sin.jaas.util;

import java.util.ArrayList;
import java.util.List;

public class SAGLoginModuleEntry {

    private final String name;
    private String controlFlag;
    private final List<SAGLoginModuleOption> options = new ArrayList<>();

    public SAGLoginModuleEntry(String name, String controlFlag) {
        this.name = name;
        this.controlFlag = controlFlag;
    }

    public String getName() {
        return name;
    }

    public String getControlFlag() {
        return controlFlag;
    }

    public void setControlFlag(String controlFlag) {
        this.controlFlag = controlFlag;
    }

    public void addOption(SAGLoginModuleOption option) {
        options.add(option);
    }

    public List<SAGLoginModuleOption> getOptions() {
        return options;
    }
}
