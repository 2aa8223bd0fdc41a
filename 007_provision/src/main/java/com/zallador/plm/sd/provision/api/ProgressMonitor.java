package com.zallador.plm.sd.provision.api;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * The progress monitor that an action's execute() method can access. This is a simple implementation of an Eclipse
 * IProgressMonitor, to make it possible to provide more specific functionality as needed.
 */
public class ProgressMonitor extends NullProgressMonitor implements IProgressMonitor {
}
