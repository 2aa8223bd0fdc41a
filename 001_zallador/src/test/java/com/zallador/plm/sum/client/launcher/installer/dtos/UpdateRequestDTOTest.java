package com.zallador.plm.sum.client.launcher.installer.dtos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.zallador.plm.sum.client.launcher.utils.Constants;

/**
 * Appending to an image compares the components of the image with the new ones by value: a
 * component read twice is the same component.
 */
class UpdateRequestDTOTest {

	private static ComponentDTO component(String type, String version, String checksum) {
		String name = type + "_" + version;
		return new ComponentDTO(type, version, checksum, "https://127.0.0.1/x?update=" + name, name);
	}

	@Test
	void onlyChangedComponentsAreAddedAndRemoved() {
		ResponseDTO response = new ResponseDTO.Builder().setJava(component("java", "11", "a1"))
				.setCore(component("core", "12", "c2")).setEquinox(component("equinox", "11", "e1"))
				.setLaucnher(component("launcher", "11", "l1")).setVersion("11.0.0.0000-0001")
				.setPlatform(Constants.PlatformCodeEnum.values()[0]).setRepo("GA_Fix_Repo").build();
		MapperDTO newMapper = new MapperDTO(null, response);

		// the image holds the same java, equinox and launcher (other instances) and an older core
		Map<ComponentDTO, List<String>> inImage = Map.of(
				component("java", "11", "a1"), List.of("jvm.zip"),
				component("equinox", "11", "e1"), List.of("osgi.zip"),
				component("launcher", "11", "l1"), List.of("launcher.zip"),
				component("core", "11", "c1"), List.of("sum.zip"));

		UpdateRequestDTO request = new UpdateRequestDTO(newMapper, inImage);
		assertEquals(Set.of(component("core", "12", "c2")), request.getAdditions());
		assertEquals(Set.of(component("core", "11", "c1")), request.getRemovals());
		assertEquals(List.of("sum.zip"), request.getComponentPaths(component("core", "11", "c1")));
	}
}
