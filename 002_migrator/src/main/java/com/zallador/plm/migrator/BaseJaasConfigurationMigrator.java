/*
 * Edits sets of JAAS login-context entries for migration by adding or removing the LDAP login
 * module in each context and shifting the internal login module's control flag to match. Adding
 * places the LDAP module right after the internal module and makes the internal module optional.
 * Removing drops the LDAP module and sets the internal module back to required. Both paths find
 * modules with findLoginModuleEntry, which matches on the exact module class name.
 */
package com.zallador.plm.migrator;

import com.zallador.platform.migration.migrators.JAASConfigurationMigrator;
import com.zallador.security.sin.jaas.util.SAGLoginContextEntry;
import com.zallador.security.sin.jaas.util.SAGLoginModuleEntry;
import com.zallador.security.sin.jaas.util.SAGLoginModuleOption;

import java.util.List;
import java.util.Set;

public class BaseJaasConfigurationMigrator extends JAASConfigurationMigrator {

    protected static final String SIN_LDAP_LOGIN_MODULE_NAME = "com.zallador.security.sin.is.ldap.lm.LDAPLoginModule";

    protected static final String INTERNAL_LOGIN_MODULE = "com.zallador.security.jaas.login.internal.InternalLoginModule";

    protected static final String JMX_DELEGATED_LOGIN_MODULE = "com.zallador.security.idp.saml.lm.JMXDelegatedAuthLoginModule";
    protected static final String JMX_DELEGATED_LOGIN_MODULE_FLAG = "sufficient";

    protected static final String SAML_ISSUER_LOGIN_MODULE = "com.zallador.security.idp.saml.lm.SAMLAssertIssuerLoginModule";
    protected static final String SAML_ISSUER_LOGIN_MODULE_FLAG = "sufficient";

    protected static final String JAAS_PROP_ALIAS = "alias";
    protected static final String JAAS_PROP_DOMAIN = "domain";

    /**
     * Name prefix of the LDAP server pid property files; subclasses strip it from a file name to
     * get the alias.
     */
    protected static final String FILE_NAME_TEMPLATE = "com.zallador.security.ldap.server.pid-";

    /**
     * Any context that already holds the LDAP module is left untouched, so calling this twice does
     * not add a duplicate. The alias option is always added as given, but the domain option is
     * added only when domain is non-null and non-empty.
     */
    protected void addJaasLDAPLoginModule(Set<SAGLoginContextEntry> jaasEntries, String domain, String alias) {

        for (SAGLoginContextEntry entry : jaasEntries) {
            List<SAGLoginModuleEntry> modules = entry.getModules();
            int moduleEntryPosition = findLoginModuleEntry(SIN_LDAP_LOGIN_MODULE_NAME, modules);

            if (moduleEntryPosition < 0) {

                moduleEntryPosition = findLoginModuleEntry(INTERNAL_LOGIN_MODULE, modules);

                if (moduleEntryPosition >= 0) {
                    entry.getModule(moduleEntryPosition).setControlFlag("optional");
                }

                SAGLoginModuleEntry newEntry = new SAGLoginModuleEntry(SIN_LDAP_LOGIN_MODULE_NAME,
                        "required");
                SAGLoginModuleOption aliasOption = new SAGLoginModuleOption(JAAS_PROP_ALIAS, alias);
                newEntry.addOption(aliasOption);

                if (domain != null && !domain.isEmpty()) {
                    SAGLoginModuleOption domainOption = new SAGLoginModuleOption(JAAS_PROP_DOMAIN, domain);
                    newEntry.addOption(domainOption);
                }

                // With no internal module the position is -1, so the LDAP module is inserted at
                // index 0. With the internal module at index 2, it is inserted at index 3,
                // directly after it.
                entry.addModule(moduleEntryPosition + 1, newEntry);
            }

        }
    }

    /**
     * Scans in list order and returns the index of the first module whose name equals the given
     * name. A null list or no match gives -1.
     */
    protected int findLoginModuleEntry(String name, List<SAGLoginModuleEntry> entries) {

        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                SAGLoginModuleEntry entry = entries.get(i);

                if (entry.getName().equals(name)) {
                    return i;
                }
            }
        }

        return -1;

    }

    protected void removeLDAPLoginModule(Set<SAGLoginContextEntry> jaasEntries) {

        for (SAGLoginContextEntry entry : jaasEntries) {
            List<SAGLoginModuleEntry> modules = entry.getModules();
            int moduleEntryPos = findLoginModuleEntry(SIN_LDAP_LOGIN_MODULE_NAME, modules);

            if (moduleEntryPos >= 0) {
                entry.removeModule(moduleEntryPos);

                // Only contexts that actually had the LDAP module removed get their internal
                // module flag changed.
                int internalLoginModulePos = findLoginModuleEntry(INTERNAL_LOGIN_MODULE, modules);
                if (internalLoginModulePos >= 0) {
                    entry.getModule(internalLoginModulePos).setControlFlag("required");
                }
            }
        }

    }

}
