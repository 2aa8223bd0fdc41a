/*
 * Declares two lookups. One reads an image path into a JSON response paired with a status. The
 * other maps components to string lists, given an image location and a set of components to
 * remove.
 */
package com.zallador.plm.sum.client.launcher.utils;

import com.zallador.plm.sum.client.launcher.installer.dtos.ComponentDTO;
import com.zallador.plm.sum.client.launcher.status.IStatus;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IUtils{
	
	public Pair<String,IStatus> getResponseJSONFromImage(Path imagePath);
	
	public Map<ComponentDTO, List<String>> getComponentsFromImage(Path productImageLocationUpdate, Set<ComponentDTO> componentsToRemove);
}
