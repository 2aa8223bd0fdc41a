package com.zallador.plm.sd.repository.internal;

import com.zallador.plm.sd.common.Utils;

import java.util.LinkedList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRequest;

public class ProductArtifactDownloadJob extends Job {

	private ProductArtifactRepository	repository;
	private LinkedList<IArtifactRequest>	requestsPending;
	private MultiStatus						overallStatus;
	private static final Object			FAMILY	= new Object();

	/**
	 * Constructor
	 * 
	 * @param name
	 */
	public ProductArtifactDownloadJob(String name) {
		super(name);
		Utils.info("ProductArtifactDownloadJob.ProductArtifactDownloadJob( "
				+ name);
	}

	/**
	 * Initialize the object with the respective parameters
	 * 
	 * @param repository
	 * @param requestsPending
	 * @param masterMonitor
	 * @param overallStatus
	 */
	void initialize(ProductArtifactRepository repository,
			LinkedList<IArtifactRequest> requestsPending,
			IProgressMonitor masterMonitor, MultiStatus overallStatus) {
		this.repository = repository;
		this.requestsPending = requestsPending;
		this.overallStatus = overallStatus;
	}

	/**
	 * Overwrite the method to check if the its member of particular job
	 * 
	 * @param family
	 * @return <code>true if itsmember of a family <code>false</code> otherwise
	 */
	public boolean belongsTo(Object family) {
		// Every instance shares the same static FAMILY object, so all of these jobs can be found
		// or waited on together through getFamily().
		return family.equals(FAMILY);
	}

	/**
	 * get the family
	 * 
	 * @return {@link Object}
	 */
	public static Object getFamily() {
		return FAMILY;
	}

	/**
	 * run the job
	 * 
	 * @param monitor
	 * 
	 * @return {@link IStatus}
	 */
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		IArtifactRequest request;
		// Takes one request at a time while holding the list lock. The download itself runs
		// outside the lock, so other jobs sharing the list can take requests in parallel.
		while (true) {
			synchronized (this.requestsPending) {
				if (this.requestsPending.isEmpty()) {
					break;
				}
				request = this.requestsPending.removeFirst();
			}

			IStatus status = this.repository.getArtifact(request, monitor);
			if (status.isOK() == false) {
				// overallStatus may be shared by several jobs, so additions are serialized on it.
				synchronized (this.overallStatus) {
					this.overallStatus.add(status);
				}
			}
		}
		// Always returns OK. Individual failures are reported only through overallStatus.
		return Status.OK_STATUS;
	}

}
