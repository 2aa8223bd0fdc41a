package com.zallador.plm.sd.provision.app.internal;

/**
 * Short platform codes; these strings also go into generated repository names through
 * createRepoName.
 */
public interface Platforms
{
    // short IDs used for platforms
    String WIN64 = "W64"; //$NON-NLS-1$

    String WIN32 = "W32"; //$NON-NLS-1$

    String WINNT = "WNT"; //$NON-NLS-1$

    String LINUX = "LNX"; //$NON-NLS-1$

    String LINUX_AMD64 = "LNXAMD64"; //$NON-NLS-1$

    String LINUX_S390X = "LNXS390X"; //$NON-NLS-1$

    String SOLARIS = "SOL"; //$NON-NLS-1$

    String SOLARIS_AMD64 = "SOLAMD64"; //$NON-NLS-1$

    String AIX = "AIX"; //$NON-NLS-1$

    String HP11 = "HP11"; //$NON-NLS-1$

    String HP11IT = "HP11IT"; //$NON-NLS-1$

    String OSX = "OSX"; //$NON-NLS-1$

    /**
     * The code for all platforms.
     */
    String ALL = "ALL"; //$NON-NLS-1$
}
