/*
 * Copies every installable unit from a source p2 metadata repository into a destination one as a
 * provisioning action. The repositories come either from the checking constructor or from the
 * setters after the no-argument constructor. doRun gathers the units through selectIUs and adds
 * them to dst in a single call before recording an OK status.
 */
package com.zallador.plm.sd.provision.internal;

import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.provision.ProvisioningActionBase;
import com.wm.distman.install.ProvisioningException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;

public class MergeMetadataReposAction extends ProvisioningActionBase {

    IMetadataRepository src = null;

    IMetadataRepository dst = null;

    /**
     * Leaves src and dst null, so setSrc and setDst must both be called before the action runs.
     */
    public MergeMetadataReposAction() {

    }

    public MergeMetadataReposAction(IMetadataRepository src, IMetadataRepository dst) {
        Utils.notNull(src, "src");
        Utils.notNull(dst, "dst");
        this.src = src;
        this.dst = dst;
    }

    @Override
    protected void doRun() throws ProvisioningException {
        List<IInstallableUnit> toAdd = selectIUs();
        dst.addInstallableUnits(toAdd);
        assignResult(new Status(Status.OK, "MergeMetadataReposAction",
            "Merged metadata repository successfully"));
    }

    /**
     * Drains the query result into a new list so dst receives a plain List. Because it is
     * protected, a subclass can override it to pass on only a subset. An empty source yields an
     * empty list.
     */
    protected List<IInstallableUnit> selectIUs() {
        IQueryResult<IInstallableUnit> result =
            src.query(QueryUtil.ALL_UNITS, new NullProgressMonitor());
        ArrayList<IInstallableUnit> list = new ArrayList<IInstallableUnit>();
        Iterator<IInstallableUnit> it = result.iterator();
        while (it.hasNext()) {
            list.add(it.next());
        }
        return list;
    }

    public IMetadataRepository getSrc() {
        return src;
    }

    /**
     * Unlike the two-argument constructor, the setters do not reject null.
     */
    public void setSrc(IMetadataRepository src) {
        this.src = src;
    }

    public IMetadataRepository getDst() {
        return dst;
    }

    public void setDst(IMetadataRepository dst) {
        this.dst = dst;
    }

}
