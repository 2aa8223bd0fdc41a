/*
 * Writes MapperDTO and ResponseDTO values back to org.json objects in the layout DtoParsers reads.
 * A mapper's "11" response is nested under key "11", while the other response's keys are copied
 * flat to the top level, matching how parseMapper(JSONObject) splits them. serializeMapperPretty
 * indents by two spaces.
 */
package com.zallador.plm.sum.client.launcher.utils;

import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.installer.dtos.ComponentDTO;
import com.zallador.plm.sum.client.launcher.installer.dtos.MapperDTO;
import com.zallador.plm.sum.client.launcher.installer.dtos.ResponseDTO;

import org.json.JSONException;
import org.json.JSONObject;

public final class DtoSerializers {

	private static final String NULL = "null";

	public static String serializeMapper(MapperDTO dto) {
		return DtoSerializers.mapperToJson(dto).toString();
	}

	public static String serializeMapperPretty(MapperDTO dto) {
		try {
			return DtoSerializers.mapperToJson(dto).toString(2);
		} catch (JSONException e) {
			throw new RuntimeException("Cannot serialize mapper: " + dto, e);
		}
	}

	private DtoSerializers() {}

	public static JSONObject mapperToJson(MapperDTO dto) {
		try {
			JSONObject obj = new JSONObject();

			if (dto.getResponse11() != null) {
				obj.put("11", DtoSerializers.responseToJson(dto.getResponse11()));
			}

			if (dto.getResponse10() != null) {
				JSONObject response = DtoSerializers.responseToJson(dto.getResponse10());

				// Copying the keys one by one, rather than nesting them, lets parseMapper find
				// this response as everything left after it removes "11".
				for (String key : Utils.jsonKeys(response)) {
					obj.put(key, response.get(key));
				}
			}

			return obj;
		} catch (JSONException e) {
			throw new RuntimeException("Cannot serialize mapper: " + dto, e);
		}
	}

	public static JSONObject responseToJson(ResponseDTO dto) {
		try {
			// The repository appears only as a key; its value is a component object whose checksum
			// and url are both the string "null".
			JSONObject repo = DtoSerializers.componentToJson(new ComponentDTO(NULL, NULL, NULL, NULL, NULL));
			JSONObject core = DtoSerializers.componentToJson(dto.getCore());
			JSONObject launcher = DtoSerializers.componentToJson(dto.getLaucnher());
			JSONObject equinox = DtoSerializers.componentToJson(dto.getEquinox());
			JSONObject java = DtoSerializers.componentToJson(dto.getJava());

			JSONObject obj = new JSONObject();
			// Apart from this key, the object holds exactly the six RESPONSE_KEYS of DtoParsers,
			// so parseResponse recovers the repository as the one remaining key.
			obj.put(dto.getRepo(), repo);
			obj.put("core", core);
			obj.put("equinox", equinox);
			obj.put("java", java);
			obj.put("version", dto.getVersion());
			obj.put("platform", dto.getPlatform().getCode());
			obj.put("launcher", launcher);

			return obj;
		} catch (JSONException e) {
			throw new RuntimeException("Cannot serialize response: " + dto, e);
		}
	}

	public static JSONObject componentToJson(ComponentDTO dto) {
		try {
			JSONObject obj = new JSONObject();
			obj.put("checksum", dto.getChecksum());
			// Every component is written with "update" set to the string "false"; parseComponent
			// reads only checksum and url.
			obj.put("update", "false");
			obj.put("url", dto.getUrl());
			return obj;
		} catch (JSONException e) {
			throw new RuntimeException("Cannot serialize component: " + dto, e);
		}
	}

}
