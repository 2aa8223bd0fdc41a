/*
 * Turns launcher update responses into MapperDTO, ResponseDTO and ComponentDTO values; the input
 * can be JSON text, a JSONObject, or the typed Mapper and ResponseJsonProperties objects. A mapper
 * holds up to two responses: the one under key "11", and a second one formed by all remaining
 * top-level keys. Each response path parses four components (java, core, equinox, launcher)
 * through parseComponent, which takes the file name and version from the component url. It then
 * builds a ResponseDTO with repo, version and platform. A JSONException is rethrown as a
 * RuntimeException that quotes the offending input.
 */
package com.zallador.plm.sum.client.launcher.utils;

import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.installer.dtos.ComponentDTO;
import com.zallador.plm.sum.client.launcher.installer.dtos.MapperDTO;
import com.zallador.plm.sum.client.launcher.installer.dtos.ResponseDTO;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class DtoParsers {

	/**
	 * parseResponse(JSONObject) skips these keys when it looks for the repository key.
	 * DtoSerializers writes exactly these six keys plus the repository key.
	 */
	private static final List<String> RESPONSE_KEYS = Arrays.asList("java", "core", "equinox", "launcher", "version",
			"platform");

	private static final String UPDATE_PARAM = "update=";

	public static MapperDTO parseMapper(String raw) {
		try {
			return DtoParsers.parseMapper(new JSONObject(raw));
		} catch (JSONException e) {
			throw new RuntimeException("Cannot parse response: " + raw, e);
		}
	}

	private DtoParsers() {}

	public static MapperDTO parseMapper(Mapper mapper) {
		ResponseDTO response11 = null;
		ResponseDTO response10 = null;

		// Either version may be absent, and a missing one stays null in the MapperDTO.
		if (mapper.getMapperV11() != null) {
			response11 = parseResponse(mapper.getMapperV11());
		}

		if (mapper.getMapperV10() != null) {
			response10 = parseResponse(mapper.getMapperV10());
		}

		return new MapperDTO(response10, response11);
	}

	public static MapperDTO parseMapper(JSONObject obj) {
		try {
			ResponseDTO response11 = null;
			ResponseDTO response10 = null;
			if (obj.has("11")) {
				response11 = parseResponse(obj.getJSONObject("11"));
			}

			// This removes "11" from the caller's object, so the argument is changed, and whatever
			// remains is parsed as the other response. Passing the same object in a second time
			// yields no "11" response.
			obj.remove("11");

			if (obj.length() > 0) {
				response10 = parseResponse(obj);
			}

			return new MapperDTO(response10, response11);
		} catch (JSONException e) {
			throw new RuntimeException("Cannot parse response: " + obj, e);
		}
	}

	public static ResponseDTO parseResponse(ResponseJsonProperties response) {
		ComponentDTO java = parseComponent("java", response.getJavaChecksum(), response.getJavaMap().get(
				"url"));
		ComponentDTO core = parseComponent("core", response.getSumChecksum(), response.getSumMap().get(
				"url"));
		ComponentDTO equinox = parseComponent("equinox", response.getOsgiChecksum(), response.getOsgiMap()
				.get("url"));
		ComponentDTO launcher = parseComponent("launcher", response.getLauncherChecksum(), response
				.getLauncherMap().get("url"));

		String version = response.getFeatureVersion();
		String platform = response.getPlatform();
		// The typed source has no repository key, so the repo is set to the fixed "GA_Fix_Repo",
		// the same name the JSON path falls back to.
		String repo = "GA_Fix_Repo";

		// Constants.PlatformCodeEnum.valueOf needs the exact constant name and throws
		// IllegalArgumentException for any other text; nothing here catches it.
		return new ResponseDTO.Builder().setRepo(repo).setVersion(version)
				.setPlatform(Constants.PlatformCodeEnum.valueOf(platform)).setCore(core).setEquinox(equinox)
				.setJava(java).setLaucnher(launcher).build();
	}

	public static ResponseDTO parseResponse(JSONObject obj) {
		try {
			// getJSONObject throws JSONException when any of the four component keys is missing or
			// is not an object, and then the whole response fails.
			ComponentDTO java = parseComponent("java", obj.getJSONObject("java"));
			ComponentDTO core = parseComponent("core", obj.getJSONObject("core"));
			ComponentDTO equinox = parseComponent("equinox", obj.getJSONObject("equinox"));
			ComponentDTO launcher = parseComponent("launcher", obj.getJSONObject("launcher"));

			String version = obj.getString("version");
			String platform = obj.getString("platform");
			// the first key that is not a known response key names the repository
			String repo = Utils.jsonKeys(obj).stream().filter(k -> !RESPONSE_KEYS.contains(k)).findFirst()
					.orElse("GA_Fix_Repo");

			// As in the typed path, an unknown platform raises IllegalArgumentException from
			// valueOf, and it passes the JSONException handler without being wrapped.
			return new ResponseDTO.Builder().setRepo(repo).setVersion(version)
					.setPlatform(Constants.PlatformCodeEnum.valueOf(platform)).setCore(core).setEquinox(equinox)
					.setJava(java).setLaucnher(launcher).build();
		} catch (JSONException e) {
			throw new RuntimeException("Cannot parse response: " + obj, e);
		}
	}

	public static ComponentDTO parseComponent(String type, JSONObject obj) {
		try {
			String checksum = obj.getString("checksum");
			String url = obj.getString("url");
			return parseComponent(type, checksum, url);
		} catch (JSONException e) {
			throw new RuntimeException("Cannot parse component: " + obj, e);
		}
	}

	public static ComponentDTO parseComponent(String type, String checksum, String url) {
		// The name is the url text after the last "update=". For example, a url ending in
		// "?update=core_2.0.1_b" gives the name "core_2.0.1_b".
		String name = url.substring(url.lastIndexOf(UPDATE_PARAM) + UPDATE_PARAM.length());
		// The version is the second underscore-separated part of the name, "2.0.1" in the example.
		// A name without "_" throws ArrayIndexOutOfBoundsException.
		String version = name.split("_")[1];
		// Checksums are lowercased with a fixed locale, so their case does not depend on the
		// default locale; a null checksum stays null.
		if (checksum != null) {
			checksum = checksum.toLowerCase(Locale.ENGLISH);
		}
		return new ComponentDTO(type, version, checksum, url, name);
	}

}
