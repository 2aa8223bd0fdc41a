/*
 * Maps platform descriptions onto the short upper-case OS codes of the BM type, and tests whether
 * such a code belongs to a UNIX family. An instance keeps os, arch and ws in fields inherited from
 * GenericTargetOsId. convert either copies those fields from another BMTargetOsId or derives them
 * through the static convertOS, convertArch and convertWS helpers. convertOS accepts a code
 * already in this scheme or an OSGi-style lower-case os and arch pair, and throws
 * IllegalArgumentException for anything else.
 */
package com.zallador.plm.sd.common;

import java.util.Arrays;
import java.util.List;

/**
 * Extends GenericTargetOsId for BuildManager naming convention
 *
 */
public class BMTargetOsId extends GenericTargetOsId {
	
    public static final String TYPE = "BM";
    public static final String SEPARATOR = "";
    public static final String OS_ALL = "ALL";
    public static final String OS_LINUX = "LNX";
    public static final String OS_WINNT = "WNT";
    public static final String OS_WIN64 = "W64";
    public static final String OS_MACOSX = "OSX";
    public static final String OS_SOLARIS = "SOL";
    public static final String OS_SOLARIS_AMD = "SOLAMD64";
    public static final String OS_AIX = "AIX";
    public static final String OS_HPUX_IT = "HP11IT";
    public static final String ARCH_AMD64 = "AMD64";
    public static final String ARCH_S390X = "S390X";

	public static final String LINUX64 = OS_LINUX + ARCH_AMD64; // LNXAMD64  
	public static final String LINUX32 = OS_LINUX; // LNX
	public static final String LINUXS390X = OS_LINUX + ARCH_S390X; // LNXS390X
    
    public static String convertArch(PlatformId other) {
        Utils.notNull(other, "other");
        
        Utils.notImplemented();
        return null;
    }
    
    public static String convertWS(PlatformId other) {
        Utils.notNull(other, "other");
        
        Utils.notImplemented();
        return null;
    }
    
    public static String convertOS(PlatformId other) {
        Utils.notNull(other, "other");        

        String os = other.getOS();
        // Codes accepted unchanged by the first lookup; the combined codes LINUX64 and LINUXS390X
        // are not in this list.
        List<String> platformsList = Arrays.asList(OS_ALL
                                                    ,OS_LINUX
                                                    ,OS_WINNT
                                                    ,OS_WIN64
                                                    ,OS_MACOSX
                                                    ,OS_AIX
                                                    ,OS_SOLARIS
                                                    ,OS_SOLARIS_AMD
                                                    ,OS_HPUX_IT);    
        
        // Upper-casing makes the lookup case-insensitive, so "lnx" becomes "LNX" and is returned
        // as OS_LINUX.
        String osUpperrCase = os.toUpperCase();
        
        // Platform strings in upper case we match the platformslist
        if (platformsList.indexOf(osUpperrCase) != -1) {
            return platformsList.get(platformsList.indexOf( osUpperrCase ));
        }
        
        String architecture = other.getArchitecture();
        
        // Platform strings in OSGI style are lower case
        if ("linux".equalsIgnoreCase(os)) {
            // Example: os "linux" with architecture "x86_64" gives "LNXAMD64".
            if ("x86_64".equalsIgnoreCase(architecture))
            {
                return LINUX64;
            }
            else if ("s390x".equalsIgnoreCase(architecture))
            {
            	return LINUXS390X;
            }
            else { // "x86".equalsIgnoreCase(architecture)
                return LINUX32;
            }
        } else if ("win32".equalsIgnoreCase(os)) {
            if ("x86_64".equalsIgnoreCase(architecture)) {
                return OS_WIN64;
            } else { // "x86".equalsIgnoreCase(architecture)
                return OS_WINNT;
            }
        } else if ("macosx".equalsIgnoreCase(os)) {
            return OS_MACOSX;  
        } else if ("aix".equalsIgnoreCase(os)) {
            return OS_AIX;
        } else if ("solaris".equalsIgnoreCase(os)) {
            // Any solaris architecture other than sparc or sparcv9, including null, maps to
            // SOLAMD64.
            if  ("sparc".equalsIgnoreCase(architecture) || "sparcv9".equalsIgnoreCase(architecture) ) {
                return OS_SOLARIS;
            } else {
                return OS_SOLARIS_AMD;
            }
        } else if ("hpux".equalsIgnoreCase(os)) {
            return OS_HPUX_IT;
        } else {
            // Reached for any OS that is neither a listed code nor one of the six OSGi names
            // above.
            throw new IllegalArgumentException(String.format("Ivalid input OS: %s", os));
        }
    }

	public BMTargetOsId() {
		super();
	}
    
    public BMTargetOsId(String os, String arch, String ws) {
        super(os, arch, ws);
    }

    @Override
    public String getType() {
        return TYPE;
    }
    
  
    @Override
    public void convert(PlatformId other) {
        Utils.notNull(other, "other");
        
        // A BMTargetOsId already holds codes of this scheme, so its values are copied without
        // conversion.
        if (other instanceof BMTargetOsId) {      
            os = other.getOS();
            arch = other.getArchitecture();
            ws = other.getWindowSystem();
            return;
        }
        
        os = BMTargetOsId.convertOS(other);
        arch = BMTargetOsId.convertArch(other);
        ws = BMTargetOsId.convertWS(other);
    }
    
    public static boolean isUNIX(String pkgString) {
        
        boolean result = false;
        
        // A null pkgString makes the String switch throw NullPointerException. Matching is exact
        // and case-sensitive, and WNT, W64 and ALL give false. "HP11" and "DEC" are accepted as
        // literals. LINUX32 is covered by the OS_LINUX case because both are the same string.
        switch (pkgString) {
        case OS_SOLARIS:
        case "HP11":
        case OS_AIX:
        case "DEC":
        case OS_LINUX:
        case OS_MACOSX:
        case OS_HPUX_IT:
        case OS_SOLARIS_AMD:
        case LINUX64:
        case LINUXS390X:
            result = true;
            break;
        default:
            break;
        }
        return result;
    }
}
