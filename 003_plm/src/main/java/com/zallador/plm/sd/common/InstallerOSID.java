/*
 * Classifies an operating system name and architecture into a short installer platform code. The
 * constructor stores both strings and at once computes the code and the Windows flag, so
 * getInstallerPlatform and isWindows reflect only the values given at construction. The is*
 * predicates compare case-insensitively and can be called on their own. As a PlatformId it claims
 * no compatible types and refuses every conversion.
 */
package com.zallador.plm.sd.common;

import com.wm.distman.install.ProvisioningException;

public class InstallerOSID implements PlatformId {

    public static final String TYPE = "InstallerOS"; //$NON-NLS-1$

    public static final String OS_LINUX = "LNX"; //$NON-NLS-1$
    public static final String OS_WIN64 = "W64"; //$NON-NLS-1$
    public static final String OS_MACOSX = "OSX"; //$NON-NLS-1$
    public static final String OS_SOLARIS = "SOL"; //$NON-NLS-1$
    public static final String OS_SOLARIS_AMD = "SOLAMD64"; //$NON-NLS-1$
    public static final String OS_AIX = "AIX"; //$NON-NLS-1$
    public static final String OS_HPUX_IT = "HP11IT"; //$NON-NLS-1$

    public static final String ARCH_AMD64 = "AMD64"; //$NON-NLS-1$

    public static final String ARCH_S390X = "S390X"; //$NON-NLS-1$

    public static final String ARCH_X86_64   = "x86_64"; //$NON-NLS-1$

    /**
     * Combined codes such as LNXAMD64 are what calculatePlatform stores for 64-bit and s390x
     * Linux.
     */
    public static final String OS_LINUX64 = OS_LINUX + ARCH_AMD64;

    public static final String OS_LINUX32 = OS_LINUX; //$NON-NLS-1$

    public static final String OS_LINUXS390X = OS_LINUX + ARCH_S390X;

    private String os;
    private String arch;
    
    private boolean isWindows;

    /**
     * Stays empty when calculatePlatform recognises no known os and arch pair.
     */
    private String platform = ""; //$NON-NLS-1$

    public InstallerOSID(String os, String arch) {
        super();
        this.os = os;
        this.arch = arch;
        calculatePlatform();
    }

    public String getType() {
        return TYPE;
    }

    public boolean isCompatible(String type) {
        return false;
    }

    public void convert(PlatformId other) throws ProvisioningException {
        // Always throws, naming the other id's type; other must be non-null.
        throw new ProvisioningException(String.format("Type '%s' is not compatible with '%s'", other.getType(), TYPE));
    }

    public String getWindowSystem() {
        return null;
    }

    public String getOS() {
        return os;

    }

    public String getArchitecture() {
        return arch;
    }
    
    public boolean isWindows() {
    	return isWindows;
    }

    public String getInstallerPlatform() {
        return platform;
    }

    /**
     * Checks run in order and the first match wins; the two Solaris checks exclude each other by
     * arch, so their order is free. Example: os Linux with arch X86_64 fails isW64, passes
     * isLinux64 and yields LNXAMD64. Only the Windows branch sets isWindows.
     */
    private void calculatePlatform() {
    	isWindows = false;
        if (isW64()) {
            platform = OS_WIN64;
            isWindows = true;
        } else if (isLinux64()) {
            platform = OS_LINUX64;
        } else if (isLinuxS390X()) {
            platform = OS_LINUXS390X;
        } else if (isMacOS()) {
            platform = OS_MACOSX;
        } else if (isSolaris()) {
            platform = OS_SOLARIS;
        } else if (isSolarisAMD64()) {
            platform = OS_SOLARIS_AMD;
        } else if (isHPUXIT()) {
            platform = OS_HPUX_IT;
        } else if (isAIX()) {
            platform = OS_AIX;
        }
    }

    /**
     * Any MINGW64_NT prefix counts whatever the arch, while CYGWIN_NT also needs x86_64; os must
     * be non-null because of startsWith.
     */
    public boolean isW64() {
        return (os.startsWith("MINGW64_NT")) ||
                (os.startsWith("CYGWIN_NT") && ARCH_X86_64.equalsIgnoreCase(arch)); 
    }

    public boolean isLinux64() {
        return isLinux() && ARCH_X86_64.equalsIgnoreCase(arch);
    }

    /**
     * Darwin with any arch other than x86_64 matches no branch and leaves the platform empty.
     */
    public boolean isMacOS() {
        return "Darwin".equalsIgnoreCase(os) && ARCH_X86_64.equalsIgnoreCase(arch); //$NON-NLS-1$
    }

    public boolean isSolarisAMD64() {
        return "SunOS".equalsIgnoreCase(os) && "i86pc".equalsIgnoreCase(arch); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public boolean isSolaris() {
        return "SunOS".equalsIgnoreCase(os) && !"i86pc".equalsIgnoreCase(arch); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public boolean isHPUXIT() {
        return "HP-UX".equalsIgnoreCase(os) && "ia64".equalsIgnoreCase(arch); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public boolean isLinuxS390X() {
        return isLinux() && ARCH_S390X.equalsIgnoreCase(arch); //$NON-NLS-1$
    }

    public boolean isAIX() {
        return "AIX".equalsIgnoreCase(os); //$NON-NLS-1$
    }

    private boolean isLinux() {
        return "Linux".equalsIgnoreCase(os); //$NON-NLS-1$
    }

}
