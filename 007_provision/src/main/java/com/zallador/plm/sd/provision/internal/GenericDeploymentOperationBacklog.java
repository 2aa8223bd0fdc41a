/*
 * Writes deployment backlog entries as text, each formatted by a DeploymentOperationBacklogFormat
 * and written to a Writer. The format defaults to GenericDeploymentOperationBacklogFormat, and the
 * stream constructors encode as UTF-8. After close the writer is null, and event rejects further
 * entries.
 */
package com.zallador.plm.sd.provision.internal;

import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.provision.DeploymentOperationBackLog;
import com.zallador.plm.sd.provision.DeploymentOperationBacklogFormat;
import com.zallador.plm.sd.provision.GenericDeploymentOperationBacklogFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

public class GenericDeploymentOperationBacklog implements DeploymentOperationBackLog {
    
    Writer writer;
    
    DeploymentOperationBacklogFormat format;
  
    public GenericDeploymentOperationBacklog(Writer writer) {
	this(writer, new GenericDeploymentOperationBacklogFormat());

    }


    public GenericDeploymentOperationBacklog(Writer writer, DeploymentOperationBacklogFormat format) {
	Utils.notNull(writer, "writer");
	Utils.notNull(format, "format");
	this.writer = writer;
	this.format = format;
    }

    public GenericDeploymentOperationBacklog(OutputStream out) throws IOException {
	this(new OutputStreamWriter(out, Charset.forName("utf-8")));
    }

    /**
     * Opening in append mode keeps existing backlog content across runs.
     */
    public GenericDeploymentOperationBacklog(File file) throws IOException {
	this(new FileOutputStream(file, true));
    }

    protected void assertState() {
	if (writer == null) {
	    throw new IllegalStateException("The backlog is closed.");
	}

    }

    @Override
    public void close() throws IOException {
	// Flushing before closing writes out buffered entries; the null writer afterwards marks the
	// closed state that assertState checks.
	writer.flush();
	writer.close();
	writer = null;
    }

    @Override
    public void event(String text) throws IOException {
	Utils.notNull(text, "text");
	assertState();
	// The formatted text is written as returned, with nothing added, and nothing is flushed here,
	// so entries may stay buffered until close.
	writer.write(format.log(text));

    }
    
    @Override
    public DeploymentOperationBacklogFormat getFormat() {
	return format;
    }


    @Override
    public void operation(String id, String[] names, Object[] values) throws IOException {
	// The entry id, the names and the values go to the format unchanged, and only its text is
	// written.
	writer.write(format.operation(id, names, values));

    }

    @Override
    public void comment(String text) throws IOException {
	writer.write(format.comment(text));
	
    }

}
