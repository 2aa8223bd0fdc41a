package com.zallador.plm.status;

import java.util.Set;

import org.eclipse.core.runtime.IStatus;

/**
 * Adds to the Eclipse status the ids of dependencies that could not be resolved.
 */
public interface IResultStatus extends IStatus {
    /**
     * Returns set of missing ids dependencies.
     * 
     * @return Set of ids of missing dependencies.
     */
    Set<String> getMissingDependencies();
}
