/*
 * Runs on its own thread and drains a piped download stream into an optional file, computing the
 * MD5 sum and byte count of the copied data. When the artifact classifier is meta.xml or
 * artifacts.xml, the pipe is copied as it is. Otherwise the pipe is read as a JAR, and only
 * entries whose name equals filename are copied. When filename is content.xml, the bytes also go
 * into a second pipe read by a SAX handler thread, and run waits for that handler before it
 * returns. Failures are reported by writing an error status into slot 0 of the caller's array.
 */
package com.zallador.plm.sd.repository.internal;

import com.zallador.plm.sd.common.TeePipeOutputStream;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.status.ResultStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class DownExtractXmlThread extends Thread {
    private static final String CONTENT_XML = "content.xml";
    private static final String ARTIFACTS_XML = "artifacts.xml";
    private static final String META_XML = "meta.xml";
    final String filename;
    final IArtifactKey artKey;
    final File  m_fileXml;
    PipedInputStream m_pis;
    InputStream  m_jis;
    /**
     * Shared with the creator; only slot 0 is written, and only when the copy fails.
     */
    final IStatus[] statusDownAndExtract;
    final Logger m_logger;
    /**
     * Handed to the SAX handler when content.xml is parsed.
     */
    private Set<IInstallableUnit> dummyIus;
    /**
     * Reset at the start of each extractFile call, so after several matching JAR entries it holds
     * the size of the last one; md5Sum behaves the same way.
     */
    private long allReadBytes;
    private BigInteger md5Sum;
    /**
     * Checked before each next JAR entry; finish sets it to end the entry loop.
     */
    private boolean isFinished;
    private MySaxHandler saxHandler;
    private Thread threadSaxHandler;
    private boolean isXml;
    public BigInteger getMd5Sum() {
        return md5Sum;
    }
    public long getAllReadBytes() {
        return allReadBytes;
    }
    public DownExtractXmlThread(String strFilename, final IArtifactKey artKeyParam,
            final File fileXml,PipedInputStream pis,IStatus[] statDownAndExtract,
            final Logger logger,Set<IInstallableUnit> hsDummyIus) throws Exception {
        this.filename = strFilename;
        artKey = artKeyParam;
        m_fileXml = fileXml;
        statusDownAndExtract = statDownAndExtract;
        this.m_logger   = logger;
        this.dummyIus = hsDummyIus;
        String classifier = artKey.getClassifier();
        // The classifier picks the mode: these two are read as raw XML streams, and any other
        // classifier is read as a JAR.
        if(META_XML.equals(classifier) || ARTIFACTS_XML.equals(classifier)){
            isXml = true;
        }

        try {
            m_pis = pis;
        } catch (Exception e) {
            m_logger.trace("DownExtractXmlThread.DownExtractXmlThread()"+e.getMessage());
            Utils.logException(e.getMessage(), e,m_logger);
            throw e;
        }
    }

    @Override
    public void run() {
        FileOutputStream fos = null;
        PipedInputStream pipedInputStream = null;
        OutputStream out = null;
        saxHandler = null;
        threadSaxHandler =null;
        try {

            if (m_fileXml != null) {
                fos = new FileOutputStream(m_fileXml);
                out = fos;
            }
            if(!isXml){

            // JarInputStream.read returns -1 at the end of the current entry, so extractFile
            // copies only the matched entry before the loop moves on.
            m_jis = new java.util.jar.JarInputStream(m_pis);
            JarEntry je;
            while(!isFinished && (je = ((JarInputStream)m_jis).getNextJarEntry()) != null ){
                String strName = je.getName();
                if (strName.equals(this.filename)) {
                   extractFile(pipedInputStream, out, fos);
                }

            }
            }else{
                m_jis = m_pis;
                extractFile(pipedInputStream, out, fos);
            }
        } catch (IOException | NoSuchAlgorithmException e) {

            Utils.logException(e.getMessage(), e,m_logger);
            // The error status goes into the caller's array and the exception is not rethrown.
            statusDownAndExtract[0] = returnFailedMetaArtDown(this.artKey);
            m_logger.error("DownExtractXmlThread.run()"+"Catched exception m_statDownAndExtract[0]  = "+statusDownAndExtract[0]);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e2) {

                    Utils.logException(e2.getMessage(), e2,m_logger);
                }
            }
            if (fos != null) {
                try {

                    fos.close();
                } catch (IOException e) {
                    Utils.logException(e.getMessage(), e,m_logger);
                }
            }
        }
        // Polls in 100 ms steps until the SAX handler reports it is done, so run ends only after
        // content.xml has been handled; an interruption ends the wait and is only logged.
        if (threadSaxHandler != null){
            try {
                while(!saxHandler.isFinished()){
                    threadSaxHandler.join(100l);
                }
            } catch (InterruptedException e) {
                Utils.logException(e.getMessage(), e);
            }
        }
    }

    /**
     * Copies the current stream to the output while computing its MD5 sum and size;
     * content.xml is additionally piped to a SAX handler thread.
     */
    private void extractFile(PipedInputStream pipedInputStream, OutputStream out, FileOutputStream fos) throws IOException,
            NoSuchAlgorithmException {
        if (CONTENT_XML.equals(this.filename)) {
            // The tee writes to fos and to a pipe whose reading end feeds the SAX handler. That
            // thread starts before copying, because a piped writer blocks once the pipe's buffer
            // is full and nothing is reading it.
            TeePipeOutputStream teePipeOutputStream = new TeePipeOutputStream(fos);
            PipedOutputStream secondStream = teePipeOutputStream.getSecondStream();


            out = teePipeOutputStream;

            pipedInputStream = new PipedInputStream(secondStream);
            saxHandler = new MySaxHandler(filename, m_logger, pipedInputStream, this.dummyIus);

            threadSaxHandler = new Thread(saxHandler);
            threadSaxHandler.start();
        }
        MessageDigest md = MessageDigest.getInstance("MD5");
        allReadBytes = 0;
        // Reads up to 65535 bytes at a time until read returns -1; each chunk updates the output,
        // the digest and the count together.
        byte[] barrBuffer = new byte[65535];
        int iReadBytes =0;
        try {
            while ((iReadBytes = m_jis.read(barrBuffer)) >= 0) {
                if (out != null)
                    out.write(barrBuffer, 0, iReadBytes);
                md.update(barrBuffer, 0, iReadBytes);
                allReadBytes += iReadBytes;
            }

            // Signum 1 makes the 16-byte digest a non-negative number, so a digest that begins
            // with byte 0xFF still gives a positive value.
            md5Sum = new BigInteger(1, md.digest());
        } finally {
            // Runs even when copying fails, so out is flushed and closed before the exception
            // reaches run.
            closeOut(out);
        }
    }

    private void closeOut(OutputStream out) {
        if (out != null) {
            try {
                // Close is tried even if flush fails; each error is only logged.
                out.flush();
            } catch (IOException ioe) {
                Utils.logException(ioe.getMessage(), ioe,m_logger);
            } finally {
                try {
                    out.close();
                } catch (IOException ioe) {
                    Utils.logException(ioe.getMessage(), ioe,m_logger);
                }
            }
        }
    }

    @Override
    public void interrupt() {
        // Passes the interrupt on to the SAX thread, if one was started, and then to this thread.
        m_logger.trace("DownExtractXmlThread.interrupt()");
        if (threadSaxHandler != null)
            threadSaxHandler.interrupt();
        super.interrupt();
    }

    /**
     * Sets isFinished flag to make a break for endless loops
     */
    protected void finish() {
        // Stops the JAR loop before its next entry and asks a SAX handler that is still running to
        // finish; a copy already under way in extractFile goes on until its stream ends.
        isFinished = true;
        if(saxHandler != null && !saxHandler.isFinished())
            saxHandler.finish();
    }

    public IStatus returnFailedMetaArtDown(IArtifactKey artKey) {

        // Builds an ERROR status that names the artifact key; run stores it in slot 0 when copying
        // fails.
        return new ResultStatus(IStatus.ERROR, "Failed download of meta artifact: " + artKey + " .");
    }

}
