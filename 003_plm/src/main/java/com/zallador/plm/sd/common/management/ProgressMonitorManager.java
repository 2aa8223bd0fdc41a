package com.zallador.plm.sd.common.management;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Create the key components between the OperationDiskSpaceManager and ProgressMonitor.
 * This allows relate the percentage of done work to the percentage of onus that each operation account.
 *
 */
public class ProgressMonitorManager {

    IProgressMonitor monitor;
    SubMonitor progress;
    OperationsDiskSpaceManager odsm;

    public ProgressMonitorManager(OperationsDiskSpaceManager dsm, IProgressMonitor monitor) {
        this.odsm = dsm;
        this.monitor = monitor;
    }

    /**
     * Generate the progress monitor key component and store for future use.
     * @return Reference of the progress monitor undelying sub monitor.
     */
    public SubMonitor getConvertedProgressMonitor() {

        // The converted monitor is built once, from the total at first call; operations added
        // later do not resize it.
        if (progress == null) {
            progress = SubMonitor.convert(monitor, calculateToWorkUnits(odsm.calculateTotalSize()));
        }

        return progress;
    }

    /**
     * For each operation inserted at the OperationDiskSpaceManager. Request for a sub monitor to split it properly depending on the onus of the operation.
     * @param operationName
     * @return Reference for a sub monitor related to a specific operation.
     */
    public SubMonitor getSubMonitor(String operationName) {

        // Each call takes a new slice of the parent's remaining work. Calling it twice for the
        // same name takes two slices.
        return getConvertedProgressMonitor().split(calculateToWorkUnits(odsm.getOperationSize(operationName)));
    }

    /**
     * Converts a long value to an integer for future use with ProgressMonitor.
     * @param size
     * @return
     */
    private int calculateToWorkUnits(long size) {
        // One work unit is 1000 size units, and the remainder is dropped. Example: 2500 gives 2,
        // and anything below 1000 gives 0. The int cast wraps totals above Integer.MAX_VALUE times
        // 1000.
        return (int)(size / 1000);
    }
}
