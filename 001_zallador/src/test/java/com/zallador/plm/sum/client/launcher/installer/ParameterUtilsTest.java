package com.zallador.plm.sum.client.launcher.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * The options dialog of the bootstrapper wizard: the last script or image choice is the one in
 * force.
 */
class ParameterUtilsTest {

	@Test
	void lastScriptAndImageChoiceWins() {
		Parameters params = Utils.getParams();

		ParameterUtils.setParamsForScriptWrite(new File("out.properties"));
		ParameterUtils.setParamsForScriptRead("in.properties");
		assertTrue(params.isReadScript());
		assertFalse(params.isWriteScript() || params.isEditScript());
		assertEquals(new File("in.properties").getAbsolutePath(), params.getReadScript());

		ParameterUtils.setParamsForEditScript("in.properties", "out.properties");
		assertTrue(params.isEditScript());
		assertFalse(params.isReadScript() || params.isWriteScript());
		assertEquals(new File("out.properties").getAbsolutePath(), params.getWriteScript());

		ParameterUtils.setParamsForImageWrite(new File("image.zip"), "LNXAMD64", false);
		assertTrue(params.isCreateImageRadioSelected());
		assertEquals("LNXAMD64", params.getImagePlatform());
		assertFalse(params.isAddFixes());

		ParameterUtils.setParamsForImageRead("image.zip");
		assertTrue(params.isReadImage());
		assertFalse(params.isCreateImageRadioSelected());
		assertEquals(new File("image.zip").getAbsolutePath(), params.getReadImageName());
	}
}
