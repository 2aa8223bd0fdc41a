/*
 * Runs provisioning actions one at a time for a client and an optional connection, and keeps a
 * list of temporary files to delete later. run wraps each action in a new ProvisioningActionFlow
 * bound to this session, so every call starts with a fresh flow. Temporary files build up through
 * the two add methods until cleanup deletes them from disk or clearCache drops them from the list.
 */
package com.zallador.plm.sd.provision.internal;

import com.zallador.plm.sd.common.CollectionUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.provision.ProvisioningAction;
import com.zallador.plm.sd.provision.ProvisioningActionFlow;
import com.zallador.plm.sd.provision.ProvisioningClient;
import com.zallador.plm.sd.provision.ProvisioningConnection;
import com.zallador.plm.sd.provision.ProvisioningSession;
import com.zallador.plm.sd.repository.ProductRepository;
import com.wm.distman.install.ProvisioningException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This class is useful for running a {@link ProvisioningAction} in the context
 * of a {@link ProvisioningConnection} and {@link ProvisioningClient}.
 * 
 * Instances of {@link ProvisioningAction} are run through the
 * {@link #run(ProvisioningAction, Class)} method
 */
public class ProvisioningSessionImpl implements ProvisioningSession {
	/**
	 * Package-visible state; cnn is null when the session is built with the client-only
	 * constructor.
	 */
	ProvisioningConnection cnn;
	ProvisioningClient client;
	ProductRepository repo;
	/**
	 * Null unless the three-argument constructor was used.
	 */
	private com.zallador.plm.sd.provision.api.ProvisioningSession m_apiSession;
	/**
	 * Deletion list; cleanup deletes each entry but leaves the list as it is, so only clearCache
	 * empties it.
	 */
	private List<File> tempFiles = new ArrayList<File>();

	/**
	 * Additional constructor for ProvisioningSessionImpl that also keeps the
	 * API provisioning session.
	 */
	public ProvisioningSessionImpl(ProvisioningClient client, ProvisioningConnection cnn,
			com.zallador.plm.sd.provision.api.ProvisioningSession apiSession) {
		// Chains to the two-argument constructor so the client null check also applies here.
		this(client, cnn);
		m_apiSession = apiSession;
	}

	public ProvisioningSessionImpl(ProvisioningClient client, ProvisioningConnection cnn) {
		if (client == null)
			throw new IllegalArgumentException("client cannot be null");
		this.client = client;
		this.cnn = cnn;
	}

	public ProvisioningSessionImpl(ProvisioningClient client) {
		if (client == null)
			throw new IllegalArgumentException("client cannot be null");
		this.client = client;
		this.cnn = null;
	}

	@Override
	public <T> T run(ProvisioningAction job, Class<T> resultType) throws ProvisioningException {
		if (job == null)
			throw new IllegalArgumentException("job cannot be null");
		// A new flow per call, holding only this job, so results and errors from earlier runs are
		// not carried over.
		ProvisioningActionFlow flow = new ProvisioningActionFlow(this);
		flow.add(job);
		flow.run();
		// The flow's recorded error is rethrown before any result is read; only when there is none
		// is lastResult asked for resultType.
		ProvisioningException err = flow.lastError();
		if (err != null)
			throw err;
		return flow.lastResult(resultType);
	}

	@Override
	public ProvisioningConnection getConnection() {
		return this.cnn;
	}

	/**
	 * Method gives a origin session of provisioning.
	 * 
	 * @return {@link com.zallador.plm.sd.provision.api.ProvisioningSession}
	 */
	public com.zallador.plm.sd.provision.api.ProvisioningSession getApiSession() {
		return m_apiSession;
	}

	@Override
	public void addTempFilesForDeletion(Collection<File> tempFiles) {
		// Null or empty collections are ignored; entries are appended to a list, so the same file
		// can be added twice.
		if (CollectionUtils.isNotNullAndEmpty(tempFiles)) {
			this.tempFiles.addAll(tempFiles);
		}
	}
	
	@Override
	public void addTempFileForDeletion(File tempFile) {
		// Wraps the single file in a list so it passes through the same rule as the collection
		// form.
		List<File> tempFiles = new ArrayList<File>();
		tempFiles.add(tempFile);
		addTempFilesForDeletion(tempFiles);
	}

	@Override
	public void clearCache() {
		// Only forgets the recorded files; nothing is deleted from disk.
		this.tempFiles.clear();
	}

	@Override
	public void cleanup() {
		// Each entry goes through Utils.deleteAllInDir in the order it was added.
		this.tempFiles.stream().forEach(Utils::deleteAllInDir);
	}

}
