package com.zallador.plm.sd.repository.manager;

import com.zallador.plm.sd.repository.manager.utils.RepoManUtils;

/**
 *
 * <p>
 * Extracts OSGi version w/o qualifiers of a build module equivalences properties file so the property key is shortened to bmv and osgi version w/o qualifier only.
 * </p>
 * <p>
 * Example: "e2ei/11/48_1055_2_4_14_SAG_20141127133557_DE/BM_TamInstall-ALL-Any/props/osgiVer" goes to "48_1055_2_4_14"
 * </p>
 *
 */
public class OsgiVersion
{
    /**
     * Prefix that marks the start of the bmv part of a property key.
     */
    private static final String DUE_HIST = "e2ei/11/";

    private OsgiVersion()
    {
    }

    /**
     * Extracts the OSGi version from the given property key
     *
     * @param productKey
     * @return the extracted OSGi version
     */
    public static String extract(String productKey)
    {
        // strip everything up to and including the "e2ei/11/" prefix
        String strFullPropFileName = productKey;
        // A key without the prefix is passed on whole.
        int iIndexOf = strFullPropFileName.indexOf(DUE_HIST);
        if (iIndexOf >= 0)
        {
            strFullPropFileName = strFullPropFileName.substring(iIndexOf + DUE_HIST.length());
        }
        return RepoManUtils.extractOsgiVersion(strFullPropFileName);
    }
}
