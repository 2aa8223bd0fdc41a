package com.zallador.plm.sd.common;

import com.zallador.plm.sd.common.api.FunctionThrow;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Downloader for {@link Artifact}s.
 * 
 *
 */
public interface ArtifactDownloader {
    
    /**
     * Downloads the file from the {@link URI file uri} specified with this value.
     * 
     *
     */
    IStatus download(URI uri, int connectTimeOut, OutputStream os, IProgressMonitor monitor);
    
    /**
     * Sets the location of the base URI for resolving relative URIs.
     * 
     * @param baseUri 
     */
    void setBaseUriLocation(URI baseUri);
    
    /**
     * Sets the function for digest of downloaded streams and the value of the 
     * digest used to compare with the calculated digest value.
     * 
     * @param digest - function to calculate digests
     * @param sourceDigest - string with the expected digest
     */
    void setDigestCalculater(FunctionThrow<InputStream, String, IOException> digest, String sourceDigest);

}
