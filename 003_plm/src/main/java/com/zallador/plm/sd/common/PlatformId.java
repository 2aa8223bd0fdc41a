/*
 * Platform identifier contract: type name, OS, architecture and window system parts, plus
 * compatibility checks and conversion.
 */
package com.zallador.plm.sd.common;

import com.wm.distman.install.ProvisioningException;

public interface PlatformId {

    String getType();

    boolean isCompatible(String type);

    void convert(PlatformId other) throws ProvisioningException;

    String getWindowSystem();

    String getOS();

    String getArchitecture();

    boolean isWindows();
}
