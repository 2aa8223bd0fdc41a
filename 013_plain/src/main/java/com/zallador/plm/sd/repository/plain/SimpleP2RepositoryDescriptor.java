/*
 * Holds a source and a destination repository location plus an optional set of feature IDs, which
 * is copied on construction.
 */
package com.zallador.plm.sd.repository.plain;

import java.net.URI;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

public class SimpleP2RepositoryDescriptor {

	private URI sourceRepository;
	private URI destinationRepository;

	private Set<String> featureIDs;

	public SimpleP2RepositoryDescriptor(URI sourceRepository, URI destinationRepository) {

		this(sourceRepository, destinationRepository, null);
	}

	public SimpleP2RepositoryDescriptor(URI sourceRepository, URI destinationRepository, Set<String> featureIDs) {

		this.sourceRepository = sourceRepository;
		this.destinationRepository = destinationRepository;
		// A null set stays null and surfaces as an empty Optional, while a non-null set is copied,
		// so later changes to the caller's set are not seen here.
		this.featureIDs = (featureIDs != null ? new HashSet<>(featureIDs) : featureIDs);
	}

	public URI getSourceRepository() {
		return sourceRepository;
	}

	public URI getDestinationRepository() {
		return destinationRepository;
	}

	public Optional<Set<String>> getFeatureIDs() {
		return Optional.ofNullable(featureIDs);
	}
}
