package com.zallador.plm.sd.common.management;

import com.zallador.plm.sd.common.FileUtils;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Operations in the SD facade omet checking about the quantity of necessary disk space to perform actions.
 * This class provides the ability to verify if there is enough disk space to perform those actions.
 */
public class OperationsDiskSpaceManager {

    /**
     * Margin in MB that must remain free after all operations; a remainder equal to it still
     * counts as too little.
     */
    private static final int FREE_SPACE_BUFFER_MB = 100;

    private Map<String, Long> operations = new HashMap<>();
    private long usableSpace;

    public OperationsDiskSpaceManager(long usableSpace) {

        this.usableSpace = usableSpace;

    }

    /**
     * Adds an operation and its corresponding disk space necessity to be executed.
     * @param operationName
     * @param chunkSize
     */
    public void addOperation(String operationName, long chunkSize) {
        // A repeated operation name replaces the earlier size instead of adding to it.
        this.getOperations().put(operationName, chunkSize);
    }

    /**
     * Returns the disk space necessity for a specific operation.
     * @param operationName
     * @return - The amount of disk space necessity. If a operation name does not exists returns zero;
     */
    public long getOperationSize(String operationName) {
        // Unknown names give zero, so a split for them in ProgressMonitorManager reserves no work.
        return getOperations().containsKey(operationName) ? getOperations().get(operationName) : 0L;
    }

    /**
     * Calculates the sum of all necessary disk space for all operations added.
     * @return - The total amount of disk space necessity.
     */
    public long calculateTotalSize() {
        return getOperations().values().stream().mapToLong(Long::longValue).sum();
    }

    /**
     * Gives the total of disk space necess in comparison of the current disk space state of the resource and reflects it in an IStatus instance.
     * @return  OK Status in case of enough disk space. ERROR status in case of lack of space.
     */
    public IStatus getOperationsDiskSpaceStatus() {

        // Both sides are converted to MB before subtracting, so the comparison runs in whole MB
        // units.
        long usableSpaceMB = FileUtils.convertBytesToMB(usableSpace);
        long neededSpaceMB = FileUtils.convertBytesToMB(calculateTotalSize());
        long calculatedSpaceMB = usableSpaceMB - neededSpaceMB;

        // A usable space of -1 turns the check off and always gives OK. Example: 1000 MB free and
        // 950 MB needed leaves 50, which is at most 100, so the result is ERROR.
        return (calculatedSpaceMB <= FREE_SPACE_BUFFER_MB && usableSpace != -1)
                ? new Status(IStatus.ERROR, getClass().getName(),
                String.format(
                        "There is not enough free space to proceed with the operation! Needed space: %d MBs, Actual free space: %d MBs, Buffer: %d MBs",
                        neededSpaceMB, usableSpaceMB, FREE_SPACE_BUFFER_MB))
                : new Status(IStatus.OK, getClass().getName(), "There is enough free space to proceed with the operation!");
    }

    /**
     * Returns all operations added.
     * @return
     */
    public Map<String, Long> getOperations() {
        // Returns the live map, so changes made by callers affect the totals.
        return operations;
    }
}
