/*
 * Platform id in p2 style, written as os.ws.arch strings such as linux.gtk.x86_64, with constants
 * for known parts and a static table of each OS's default window system. parse builds an instance
 * from such a string, and the getters return the three parts as given. It keeps the inherited
 * refusal to convert.
 */
package com.zallador.plm.sd.common;

import java.util.HashMap;
import java.util.Map;

public class P2TargetOsId extends GenericTargetOsId {

    public static final String TYPE = "P2"; //$NON-NLS-1$

    public static final String SEPARATOR = "."; //$NON-NLS-1$

    public static final String WIN64 = "win32.win32.x86_64"; // os.ws.arch //$NON-NLS-1$

    public static final String LINUX64 = "linux.gtk.x86_64"; // os.ws.arch //$NON-NLS-1$

    public static final String OS_WIN32 = "win32"; //$NON-NLS-1$

    public static final String OS_LINUX = "linux"; //$NON-NLS-1$

    public static final String WS_WIN32 = "win32"; //$NON-NLS-1$

    public static final String WS_GTK = "gtk"; //$NON-NLS-1$

    public static final String ARCH_x86_64 = "x86_64"; //$NON-NLS-1$

    public static final String ARCH_S390X = "s390x"; //$NON-NLS-1$

    public static final String OS_MACOSX = "macosx"; //$NON-NLS-1$

    public static final String OS_SOLARIS = "solaris"; //$NON-NLS-1$

    public static final String ARCH_SPARC = "sparc"; //$NON-NLS-1$

    public static final String ARCH_SPARCV9 = "sparcv9"; //$NON-NLS-1$

    public static final String OS_AIX = "aix";

    public static final String OS_HPUX = "hpux";

    public static final String WS_CARBON = "carbon"; //$NON-NLS-1$

    public static final String WS_MOTIF = "motif"; //$NON-NLS-1$

    /**
     * Shared by all callers: getOsWsMap returns this HashMap itself, so changes made through it
     * are seen everywhere.
     */
    private static final Map<String, String> osWsMap;

    static {
        osWsMap = new HashMap<String, String>();
        osWsMap.put(OS_WIN32, WS_WIN32);
        osWsMap.put(OS_LINUX, WS_GTK);
        osWsMap.put(OS_MACOSX, WS_CARBON);
        osWsMap.put(OS_SOLARIS, WS_MOTIF);
        osWsMap.put(OS_AIX, WS_MOTIF);
        osWsMap.put(OS_HPUX, WS_MOTIF);
    }

    public static P2TargetOsId parse(String value) {
        Utils.notNull(value, "value"); //$NON-NLS-1$

        // The dot is escaped because split takes a regular expression, in which an unescaped dot
        // matches every character.
        String parts[] = value.split("\\" + SEPARATOR); //$NON-NLS-1$
        // Anything other than exactly three parts is rejected; split drops trailing empty strings,
        // so linux.gtk. gives two parts and fails.
        if (parts.length != 3)
            throw new IllegalArgumentException("input string is not of format os.ws.arch"); //$NON-NLS-1$

        // The string order is os.ws.arch but the constructor takes os, arch, ws, hence parts[2]
        // before parts[1]: linux.gtk.x86_64 gives arch x86_64 and ws gtk.
        return new P2TargetOsId(parts[0], parts[2], parts[1]);
    }

    public P2TargetOsId(String os, String arch, String ws) {
        super();
        this.os = os;
        this.arch = arch;
        this.ws = ws;
    }

    /**
     * Leaves all three parts null for subclasses that fill the fields themselves.
     */
    protected P2TargetOsId() {
        super();
    }

    public static Map<String, String> getOsWsMap() {
        return osWsMap;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getOS() {
        return os;
    }

    @Override
    public String getArchitecture() {
        return arch;
    }

    @Override
    public String getWindowSystem() {
        return ws;
    }

}
