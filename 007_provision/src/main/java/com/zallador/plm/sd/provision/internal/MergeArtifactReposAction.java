/*
 * Copies artifact descriptors from one p2 artifact repository into another as a provisioning
 * action. The constructor fixes both repositories. Running it queries every key in the source,
 * adds each key's descriptors to the destination, then records an OK status as the action's
 * result.
 */
package com.zallador.plm.sd.provision.internal;

import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.provision.ProvisioningActionBase;
import com.wm.distman.install.ProvisioningException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;

public class MergeArtifactReposAction extends ProvisioningActionBase {

    IArtifactRepository src;

    IArtifactRepository dst;

    IProgressMonitor monitor;

    public MergeArtifactReposAction(IArtifactRepository src, IArtifactRepository dst) {
        // A NullProgressMonitor lets the merge run without progress reporting.
        this(src, dst, new NullProgressMonitor());
    }

    public MergeArtifactReposAction(IArtifactRepository src, IArtifactRepository dst,
        IProgressMonitor monitor) {
        Utils.notNull(src, "src");
        Utils.notNull(dst, "dst");
        this.src = src;
        this.dst = dst;
        this.monitor = monitor;
    }

    @Override
    protected void doRun() throws ProvisioningException {
        // matches every artifact key in the source repository
        IQuery<IArtifactKey> query =
            QueryUtil.createMatchQuery(IArtifactKey.class, "id ~= /*/", new Object[0]);
        IQueryResult<IArtifactKey> keys = src.query(query, new NullProgressMonitor());
        // Only descriptors are handed to dst, and no artifact content is read from src in this
        // loop. An empty source adds nothing but still reports OK.
        for (IArtifactKey key : keys) {
            IArtifactDescriptor[] descriptors = src.getArtifactDescriptors(key);
            dst.addDescriptors(descriptors, monitor);
        }
        // Reached only when every add completed, so an exception from either repository leaves no
        // OK status assigned.
        assignResult(new Status(Status.OK, "MergeArtifactReposAction",
            "Merged artifact repository successfully"));
    }

}
