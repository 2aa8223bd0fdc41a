/*
 * Pairs one artifact name with the set of units providing it, as built by
 * RepositoryValidator.trackCollisions; toString prints both for logging.
 */
package com.zallador.plm.sd.repository.manager.validation;

import com.zallador.plm.sd.repository.manager.data.IU;

import java.util.HashSet;
import java.util.Set;

public class ArtifactCollision {
	
	private String artifactName;
	
	private Set<IU> artifactProviders = new HashSet<>();

	/**
	 * Keeps the caller's set itself in place of the field's initial empty set.
	 */
	public ArtifactCollision(String artifactName, Set<IU> artifactProviders) {
		super();
		this.artifactName = artifactName;
		this.artifactProviders = artifactProviders;
	}

	public String getArtifactName() {
		return artifactName;
	}

	public Set<IU> getArtifactProviders() {
		return artifactProviders;
	}

	@Override
	public String toString() {
		return "ArtifactCollision [artifactName=" + artifactName + ", artifactProviders=" + artifactProviders.toString() + "]";
	}
	
}
