/*
 * Singleton that exposes two static helpers of Utils through the IUtils interface, so code taking
 * an IUtils can reach them. Each method passes its arguments on unchanged and returns the result
 * of Utils as is.
 */
package com.zallador.plm.sum.client.launcher.utils;

import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.installer.dtos.ComponentDTO;
import com.zallador.plm.sum.client.launcher.status.IStatus;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@link IUtils} over the static helpers of {@link Utils}.
 */
public final class UtilsService implements IUtils {

	/**
	 * Created once when the class loads, and the private constructor keeps it the only instance.
	 */
	private static final UtilsService INSTANCE = new UtilsService();

	private UtilsService() {
	}

	public static UtilsService getInstance() {
		return INSTANCE;
	}

	@Override
	public Pair<String, IStatus> getResponseJSONFromImage(Path imagePath) {
		return Utils.getResponseJSONFromImage(imagePath);
	}

	@Override
	public Map<ComponentDTO, List<String>> getComponentsFromImage(Path productImageLocationUpdate,
			Set<ComponentDTO> componentsToRemove) {
		return Utils.getComponentsFromImage(productImageLocationUpdate, componentsToRemove);
	}
}
