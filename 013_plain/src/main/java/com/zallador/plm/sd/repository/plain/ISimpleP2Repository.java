package com.zallador.plm.sd.repository.plain;

import java.net.URI;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;

public interface ISimpleP2Repository {
	
	URI getLocation();
	
	/**
	 * @param unitsToMirror could be empty - then all units from this repository will be mirrored to destinationRepository,
	 * 			otherwise the given units together with their requirements are mirrored
	 * @throws ProvisionException 
	 */
	IStatus mirror(ISimpleP2Repository destinationRepository, Set<IInstallableUnit> unitsToMirror, IProgressMonitor monitor) throws ProvisionException;
	
	/**
	 * 
	 * @return Set of all features (group IUs) that are within this repository
	 * @throws ProvisionException
	 */
	Set<IInstallableUnit> getAllFeatures(IProgressMonitor monitor) throws ProvisionException;
	
	/**
	 * Returns every installable unit of the metadata repository, not only group units; loads the
	 * repository first if it is not loaded yet.
	 */
	Set<IInstallableUnit> getAllUnits(IProgressMonitor monitor) throws ProvisionException;
	
	/**
	 * will initialize (load or create) internal {@link IMetadataRepository} and {@link IArtifactRepository} components that are needed for mirroring them.
	 * Any Query operations on it will initially perform init() - if SimpleP2Repository wasn't initialized.
	 */
	void init() throws ProvisionException;
	
	/**
	 * True only after init() has completed without throwing; a failed init() leaves it false.
	 */
	boolean isLoaded();
	
	/**
	 * Null until init() has run, because the repository is only loaded or created there.
	 */
	IArtifactRepository getArtifactRepository();
	
	IMetadataRepository getMetadataRepository();
}
