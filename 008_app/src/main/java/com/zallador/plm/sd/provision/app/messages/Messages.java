/*
 * Exposes the application's localized console texts as static string fields, among them command
 * descriptions, parameter names, status labels and error messages. Loading the class runs
 * NLS.initializeMessages. It fills each public static String field from the entry with the same
 * key in the resource bundle named by BUNDLE_NAME, using the variant for the current locale.
 */
package com.zallador.plm.sd.provision.app.messages;

import org.eclipse.osgi.util.NLS;

/**
 * The fields must stay public, static and non-final, because NLS assigns them reflectively while
 * the class is being initialized.
 */
public final class Messages extends NLS
{
    /**
     * Base name of the properties files. Locale variants such as messages_de.properties are looked
     * up by adding a suffix to this name.
     */
    private static final String BUNDLE_NAME = "OSGI-INF/l10n/messages"; //$NON-NLS-1$

    /**
     * Each field name is its lookup key, so renaming a field without renaming its key in the
     * properties files leaves the field without a value from the bundle.
     */
    public static String Help_title;
    public static String Command_Help_Description;
    public static String Command_Discover_Description;
    public static String Command_param_server;
    public static String Command_param_port;
    public static String Command_Content_URI_Description;
    public static String Command_param_URI;
    public static String Command_param_platform;
    public static String Command_param_forceClassicInstallMode;
    public static String Command_param_features_list;
    public static String Command_param_image;
    public static String Command_param_user;
    public static String Command_param_password;
    public static String Command_param_proxyURI;
    public static String Command_param_proxyUser;
    public static String Command_param_proxyPassword;
    public static String Command_param_useSocksProxy;
    public static String Command_Content_Description;
    public static String Command_Mirror_Description;
    public static String Command_Regenerate_Description;
    public static String Command_Install_Description;
    public static String Command_UnInstall_Description;
    public static String Command_Export_Description;
    public static String Command_Import_Description;
    public static String Command_CreateInstance_Description;
    public static String Command_DeployFeaturesToProfile_Description;
    public static String Command_param_repository;
    public static String Command_param_src_repo_URI;
    public static String Command_param_src_repo_URI_list;
    public static String Command_param_dest_repo_URI;
    public static String Command_param_instance;
    public static String Command_param_product_list;
    public static String Parameters_title;
    public static String Parameters_cmd_title;
    public static String Command_args1;
    public static String Command_args2;
    public static String Command_completed;
    public static String Component_initialized;
    public static String Operation_completed;
    public static String Operation_failed;
    public static String Command_failed;
    public static String Setting_Log_Level_Failed;
    public static String Exception;
    public static String Status_Info;
    public static String Status_Error;
    public static String Status_Cancel;
    public static String Status_Warning;
    public static String Status_Unknown;
    public static String Missing_Required_Argument;
    public static String Missing_Required_Parameter;
    public static String Missing_Parameter_Value;
    public static String Missing_UserPass_Parameter;
    public static String Error_not_enough_params;
    public static String Unknown_Command;
    public static String Command_Discover_Error;
    public static String Command_Content_URI_Error;
    public static String Command_Content_Error;
    public static String Command_Mirror_Error;
    public static String Command_Regenerate_Error;
    public static String Command_Install_Error;
    public static String Command_UnInstall_Error;
    public static String Command_Export_Error;
    public static String Command_Import_Error;
    public static String Command_CreateInstance_Error;
    public static String Command_DeployFeaturesToProfile_Error;
    public static String Could_not_load_repo;
    public static String Problem_generating_dollar_SAG_repo;
    public static String Could_not_login;
    public static String Could_not_normalize;
    public static String Could_not_discover;
    public static String Invalid_repository;
    public static String Mirror_Failed;
    public static String Install_Failed;
    public static String Export_Failed;
    public static String Import_Failed;
    public static String Unable_to_get_repo_service;
    public static String No_products;
    public static String No_version;
    public static String Unable_to_load_repo;
    public static String Content_listed;
    public static String Repo_loaded;
    public static String Msg_Destination_repo_local;
    public static String SDC_discover;
    public static String Internal_discover;
    public static String CC_discover;
    public static String Version_discover;
    public static String SDC_content;
    public static String Internal_content;
    public static String CC_content;
    public static String Repo_regenerated;

    /**
     * The Param_ entries are loaded like every other field, so each locale variant of the bundle
     * supplies its own value for them as well.
     */
    public static String Param_FORMATOUTPUT;

    public static String Param_USR;

    public static String Param_PASS;

    public static String Param_URI;

    public static String Param_SERVER;

    public static String Param_PORT;

    public static String Param_PLATFORM;

    public static String Param_REPOSITORY;

    public static String Param_SRC_REPOSITORY;

    public static String Param_DEST_REPOSITORY;

    public static String Param_PRODUCT_LIST;

    public static String Param_PRODUCT;

    public static String Param_IMAGE;

    public static String Param_INSTANCE;

    public static String Param_SRC_REPOSITORY_LIST;

    public static String Param_FEATURE_LIST;

    public static String Param_FORCE_CLASSIC_INSTALL_MODE;

    public static String Param_PROXYURI;

    public static String Param_PROXYUSER;

    public static String Param_PROXYPASS;

    public static String Param_USESOCKSPROXY;

    /**
     * Runs once when the class is initialized, which happens before any outside code can read
     * these fields, so callers never see them unloaded.
     */
    static
    {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * The private constructor keeps the class from being instantiated, so all access goes through
     * the static fields.
     */
    private Messages()
    {
    }
}
