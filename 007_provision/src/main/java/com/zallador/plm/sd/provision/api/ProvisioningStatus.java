package com.zallador.plm.sd.provision.api;

import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * Providesthe feedback about the results of an action to a client.
 * 
 *
 */
public interface ProvisioningStatus extends IStatus
{
    /**
     * Status codes share the IStatus code space; SUCCESS is zero and the error codes start at 1.
     */
    int SUCCESS =   0; // Operations succeeded.
    
	// errors
    int ERROR_DEPENDENCY_MISSING = 1; // Some dependencies are not selected.
    /**
     * This value equals WARNING_UNINSTALL_DEPENDENCY_NOT_UNSELECTED, so a code alone cannot tell
     * the two apart without the severity.
     */
    int ERROR_PROVISIONING_OPERATION_FAILED = 0x1002; // Provisioning (profile modification / resolution failure etc) failed.
    int ERROR_NO_SOURCE = 0x1003; // No repository manipulator with location could be created.
    int ERROR_TEMP_DIR_NOT_WRITABLE = 0x1004; // Temp dir is not writable;
    int ERROR_MIRROR_OPERATION_FAILED = 0x1005; // Mirror operation failed. probably due to validation.
    int ERROR_EMPTY_PRODUCTS_GROUP = 0x1006; // Empty product group attribute.
    int ERROR_EMPTY_SOURCE_REPOSITORY = 0x1007; // Empty source repository.
    int ERROR_NO_PRODUCTS_TO_INSTALL = 0x1008;
    int ERROR_CANNOT_CREATE_FILE = 0x1009;
    int ERROR_OPERATION_FAILED = 0x100A;

	// warnings
    int WARNING_INSTALL_DEPENDENCY_NOT_SELECTED = 0x1001; // Non selected dependencies are not selected.
    int WARNING_UNINSTALL_DEPENDENCY_NOT_UNSELECTED = 0x1002; // Non selected dependencies are not selected.
    // product agent errors
    int ERROR_CREATE_REPOSITORY_DESCRIPTOR = 0x1000B; // Cannot create (public) repository descriptor.
    int ERROR_EXCLUSION_REMOTE_DETECTED = 0x1000C;
    int ERROR_EXCLUSION_LOCAL_DETECTED = 0x1000D;
    int ERROR_ALTERNATE_DEPENDENCY_MUST_BE_SELECTED = 0x1000E;
    int ERROR_RELOAD_REPOSITORY = 0x1000F;

    // errors
    int ERROR_CANNOT_FIND_PRODUCT = 0x20000;
    /**
     * When true, getDependencies lists the selections the failed check found missing.
     */
    public boolean hasDependencyData();

    /**
     * Dependency selections that caused this status; consult hasDependencyData before relying on
     * it.
     */
    public List<ProductSelection> getDependencies ();
    
}
