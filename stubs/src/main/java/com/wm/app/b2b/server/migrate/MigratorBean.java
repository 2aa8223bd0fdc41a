/*
 * Stand-in for the outside migration framework: one configured migrator, its name and the classes
 * of its command-line client and of the migrator itself.
 */
package com.wm.app.b2b.server.migrate;

public class MigratorBean {

    private final String name;
    private final String clientClassName;
    private final String migratorClassName;

    public MigratorBean(String name, String clientClassName, String migratorClassName) {
        this.name = name;
        this.clientClassName = clientClassName;
        this.migratorClassName = migratorClassName;
    }

    public String getName() {
        return name;
    }

    public String getClientClassName() {
        return clientClassName;
    }

    public String getMigratorClassName() {
        return migratorClassName;
    }
}
