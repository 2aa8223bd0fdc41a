/*
 * Stand-in for the outside JAAS configuration model: one realm (login context) and its login
 * modules in order. getModules() is the live list.
 */
package com.zallador.security.sin.jaas.util;

import java.util.ArrayList;
import java.util.List;

public class SAGLoginContextEntry {

    private final String name;
    private final List<SAGLoginModuleEntry> modules = new ArrayList<>();

    public SAGLoginContextEntry(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<SAGLoginModuleEntry> getModules() {
        return modules;
    }

    public SAGLoginModuleEntry getModule(int index) {
        return modules.get(index);
    }

    public void addModule(SAGLoginModuleEntry module) {
        modules.add(module);
    }

    public void addModule(int index, SAGLoginModuleEntry module) {
        modules.add(index, module);
    }

    public void removeModule(int index) {
        modules.remove(index);
    }
}
