/*
 * Detects artifacts provided by more than one unit. Callers register each unit key with its IU
 * through addUnitToTrack and record colliding keys through addCollidedUnit; both collections are
 * static and keep growing across calls until reset clears them. trackCollisions maps each collided
 * key back to its plain key and groups every provider of that key. The build-filtered overload and
 * persistValidationState both work from that grouping.
 */
package com.zallador.plm.sd.repository.manager.validation;

import com.zallador.plm.sd.repository.manager.data.IU;
import com.zallador.plm.sd.repository.manager.utils.RepoManUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

public class RepositoryValidator {

	private RepositoryValidator() {}

	private static Map<String, IU> unitsToPropFiles = new HashMap<>();
	private static Set<String> collidedUnits = new HashSet<>();

	public static void addUnitToTrack(String unit, IU iu) {
		unitsToPropFiles.put(unit, iu);
	}

	public static void addCollidedUnit(String unit) {
		collidedUnits.add(unit);
	}

	public static Set<ArtifactCollision> trackCollisions() {
		Map<String, Set<IU>> artifactCollisionsMapping = new HashMap<>();
		for (String unit : collidedUnits) {
			IU collidedProvider = unitsToPropFiles.get(unit);
			if(null == collidedProvider) {
				continue;
			}
			// Strips the provider's name, version and an underscore from the front of the collided
			// key. For example, name "a", version "1.0" and key "a1.0_x.jar" give the 5-character
			// prefix "a1.0_" and the plain key "x.jar". The key must be at least as long as that
			// prefix, or substring throws.
			String uncollidedUnit = unit.substring((collidedProvider.getName() + collidedProvider.getVersion() + '_').length());
			IU originProvider = unitsToPropFiles.get(uncollidedUnit);
			Set<IU> alreadyAddedProviders = artifactCollisionsMapping.get(uncollidedUnit);
			// A new group is created only when the plain key was tracked too. Otherwise the
			// collided key adds nothing.
			if (null != alreadyAddedProviders) {// the collision is already known -> only add the further provider
				alreadyAddedProviders.add(collidedProvider);
			} else if (null != originProvider){
				Set<IU> providers = new HashSet<>();
				providers.add(collidedProvider);
				providers.add(originProvider);
				artifactCollisionsMapping.put(uncollidedUnit, providers);
			}
		}
		return artifactCollisionsMapping.entrySet().stream()
				.map(entry -> new ArtifactCollision(entry.getKey(), entry.getValue())).collect(Collectors.toSet());
	}

	public static Set<ArtifactCollision> trackCollisions(Set<String> builds) {
		Set<ArtifactCollision> artifactCollisions = new HashSet<>();
		
		if (null == builds) {
			return artifactCollisions;
		}

		for (ArtifactCollision ac : trackCollisions()) {
			for (IU iu : ac.getArtifactProviders()) {
				String buildName = iu.getBuildName();
				// A collision is kept when any of its providers comes from a requested build whose
				// name contains neither "TPS_" nor "WSC_". Adding it again for a second matching
				// provider leaves the set unchanged.
				if (builds.contains(buildName) && !(buildName.contains("TPS_") || buildName.contains("WSC_"))) {
					artifactCollisions.add(ac);
				}
			}
		}
		return artifactCollisions;
	}

	public static void reset() {
		unitsToPropFiles.clear();
		collidedUnits.clear();
	}

	public static void persistValidationState(String sandboxName) {
		Properties properties = new Properties();
		// The output goes to state/validation.properties beside the sandbox path. Each value
		// joins, per provider, its toString and its _BMV property with commas.
		File rootDir = new File(sandboxName).getParentFile();
		for (ArtifactCollision ac : trackCollisions()) {
			properties.put(ac.getArtifactName(), ac.getArtifactProviders().stream()
					.map(p -> p.toString() + ',' + p.getProperty("_BMV"))
					.collect(Collectors.joining(",")));
		}
		try (OutputStream os = new FileOutputStream(new File(rootDir, "state/validation.properties"));
				Writer writer = new OutputStreamWriter(os, "UTF-8");
				BufferedWriter fw = new BufferedWriter(writer);) {
			properties.store(fw, "Validation file");
		} catch (IOException e) {
			// I/O failures are only logged, so callers never see an exception.
			RepoManUtils.log("There was a problem loading the validation.properties file!\n" + e);
		}
	}

}
