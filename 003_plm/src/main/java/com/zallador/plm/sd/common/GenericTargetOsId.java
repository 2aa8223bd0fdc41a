/*
 * Base for platform ids held as three strings (os, arch, window system) that subclasses set
 * directly through the protected fields. By default it reports no compatible types and refuses
 * every conversion with ProvisioningException.
 */
package com.zallador.plm.sd.common;

import com.wm.distman.install.ProvisioningException;

public abstract class GenericTargetOsId implements PlatformId {

    protected String os;
    protected String arch;
    protected String ws;

    protected GenericTargetOsId() {
        super();
        os = null;
        arch = null;
        ws = null;
    }

    public GenericTargetOsId(String os, String arch, String ws) {
        super();
        this.os = os;
        this.arch = arch;
        this.ws = ws;
    }

    public String getWindowSystem() {
        return ws;
    }

    public String getOS() {
        return os;
    }

    public String getArchitecture() {
        return arch;
    }

    public boolean isCompatible(String type) {
        return false;
    }

    public void convert(PlatformId other) throws ProvisioningException {
        Utils.trace("GenericTargetOsId.convert()");
        throw new ProvisioningException("Conversion is not supported.");
    }

    /**
     * Prefix test, so an os of win32 counts as Windows; os must be non-null.
     */
    public boolean isWindows() {
        return os.startsWith("win");
    }

}
