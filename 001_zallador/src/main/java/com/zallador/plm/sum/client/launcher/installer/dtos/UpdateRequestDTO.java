/*
 * Diffs a new set of components against the installed ones to give the components to add and to
 * remove. It also keeps the installed file paths indexed by component checksum.
 */
package com.zallador.plm.sum.client.launcher.installer.dtos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The request DTO that holds the components to add and to remove, compared to the existing
 * components.
 *
 */
public class UpdateRequestDTO {
	private final MapperDTO newMapper;
	private final Set<ComponentDTO> additions = new HashSet<>();
	private final Set<ComponentDTO> removals = new HashSet<>();
	private final Map<String, List<String>> filePaths;

	/**
	 * Additions are new minus existing, and removals are existing minus new. For example, new {A,
	 * B} and existing {B, C} give additions {A} and removals {C}. Path lists are stored as given,
	 * so addFilePath on an existing checksum appends to the caller's list.
	 */
	public UpdateRequestDTO(MapperDTO newMapper, Map<ComponentDTO, List<String>> existingComponents) {
		this.filePaths = new HashMap<>();
		this.newMapper = newMapper;
		this.additions.addAll(newMapper.getComponents());
		this.additions.removeAll(existingComponents.keySet());
		this.removals.addAll(existingComponents.keySet());
		this.removals.removeAll(newMapper.getComponents());
		for (final Map.Entry<ComponentDTO, List<String>> entry : existingComponents.entrySet()) {
			this.filePaths.put(entry.getKey().getChecksum(), entry.getValue());
		}
	}

	public MapperDTO getNewMapper() {
		return this.newMapper;
	}

	public Set<ComponentDTO> getAdditions() {
		return Collections.unmodifiableSet(this.additions);
	}

	/**
	 * Returns null when no path was recorded for the component's checksum.
	 */
	public List<String> getComponentPaths(ComponentDTO comp) {
		return this.filePaths.get(comp.getChecksum());
	}
	public void addFilePath(String checksum, String path) {
		this.filePaths.putIfAbsent(checksum, new ArrayList<>());
		this.filePaths.get(checksum).add(path);
	}

	public Set<ComponentDTO> getRemovals() {
		return Collections.unmodifiableSet(this.removals);
	}
}
