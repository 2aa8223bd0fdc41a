/*
 * Platform id of type SD that accepts its own type and P2 as compatible, and copies the three
 * parts from such an id on conversion.
 */
package com.zallador.plm.sd.common;

import com.wm.distman.install.ProvisioningException;

public class ProvisioningTargetOsId extends P2TargetOsId {

    public static final String TYPE = "SD"; //$NON-NLS-1$

    public ProvisioningTargetOsId(String os, String arch, String ws) {
        super(os, arch, ws);
    }

    /**
     * Copy constructor: starts from the protected no-arg state and takes os, arch and window
     * system from id, which must be non-null.
     */
    public ProvisioningTargetOsId(P2TargetOsId id) {
        Utils.notNull(id, "id"); //$NON-NLS-1$

        this.os = id.getOS();
        this.arch = id.getArchitecture();
        this.ws = id.getWindowSystem();
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public boolean isCompatible(String type) {
        Utils.notNull(type, "type"); //$NON-NLS-1$
        if (TYPE.equals(type)) {
            return true;
        } else if (P2TargetOsId.TYPE.equals(type)) {
            return true;
        }
        return super.isCompatible(type);
    }

    @Override
    public void convert(PlatformId other) throws ProvisioningException {
        Utils.notNull(other, "other"); //$NON-NLS-1$
        // For any other type the inherited convert throws ProvisioningException, so the copy below
        // runs only for SD or P2 ids.
        if (!isCompatible(other.getType())) {
            super.convert(other);
        }
        this.os = other.getOS();
        this.arch = other.getArchitecture();
        this.ws = other.getWindowSystem();
    }

}
