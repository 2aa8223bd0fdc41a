package com.zallador.plm.sum.client.launcher.installer;

import javax.swing.plaf.basic.BasicPasswordFieldUI;

/**
 * Password field with the same flat look as {@link DeliteTextFieldUI}.
 */
public class DelitePasswordFieldUI extends BasicPasswordFieldUI {

	@Override
	protected void installDefaults() {
		super.installDefaults();
		// After super, so the basic defaults it installed are replaced where they came from the
		// look and feel.
		DeliteTextFieldUI.installDeliteDefaults(getComponent());
	}
}
