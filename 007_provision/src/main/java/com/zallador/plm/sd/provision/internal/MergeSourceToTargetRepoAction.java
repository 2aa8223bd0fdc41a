/*
 * Merges one product repository into another by running a metadata merge and then an artifact
 * merge as child actions in the current session. Each child's status is read back from its context
 * under the _result key. The first non-OK status becomes this action's result and stops further
 * work, otherwise an OK status is recorded.
 */
package com.zallador.plm.sd.provision.internal;

import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.provision.CompositeProvisioningAction;
import com.zallador.plm.sd.provision.ProvisioningSession;
import com.zallador.plm.sd.repository.ProductRepository;
import com.wm.distman.install.ProvisioningException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class MergeSourceToTargetRepoAction extends CompositeProvisioningAction {

    ProductRepository src;

    ProductRepository dst;

    public MergeSourceToTargetRepoAction(ProductRepository src, ProductRepository dst) {
        Utils.notNull(src, "src");
        Utils.notNull(dst, "dst");
        this.src = src;
        this.dst = dst;
    }

    @Override
    protected void doRun() throws ProvisioningException {
        ProvisioningSession session = getSession();
        MergeMetadataReposAction mmr =
            new MergeMetadataReposAction(src.getMetadataRepository(),
                dst.getMetadataRepository());
        // Metadata goes first, so a failed metadata merge leaves the destination artifact
        // repository untouched.
        session.run(mmr, null);
        IStatus stat = mmr.getContext().getProperty("_result", IStatus.class, false);
        if (!stat.isOK()) {
            assignResult(stat);
            return;
        }
        MergeArtifactReposAction mar =
            new MergeArtifactReposAction(src.getArtifactRepository(), dst
                .getArtifactRepository());
        session.run(mar, null);
        stat = mar.getContext().getProperty("_result", IStatus.class, false);
        if (!stat.isOK()) {
            assignResult(stat);
            return;
        }
        // Reached only when both child statuses were OK.
        assignResult(new Status(Status.OK, "MergeSourceToTargetRepoAction",
            "Merged meta and artifact repository successfully"));

    }

}
