/*
 * Wraps another SynthStyleFactory. On macOS, every style lookup first binds the menu shortcut key
 * plus C, V, X and A to copy, paste, cut and select-all in the component's input map. It then
 * returns the wrapped factory's style unchanged.
 */
package com.zallador.plm.sum.client.launcher.installer;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.plaf.synth.Region;
import javax.swing.plaf.synth.SynthStyle;
import javax.swing.plaf.synth.SynthStyleFactory;

public class CustomStyleFactory extends SynthStyleFactory {

	private SynthStyleFactory delegate;

	public CustomStyleFactory(SynthStyleFactory delegate) {
		this.delegate = delegate;
	}

	@Override
	public SynthStyle getStyle(JComponent component, Region id) {

		if (Utils.isMacOSX()) {
			InputMap inputMap = component.getInputMap();
			if (inputMap == null) {
				inputMap = new InputMap();
			}

			int meta = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

			// put replaces any existing binding for the same keystroke, so repeated getStyle calls
			// leave the same four entries.
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, meta),
					"copy-to-clipboard");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, meta),
					"paste-from-clipboard");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, meta),
					"cut-to-clipboard");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, meta),
					"select-all");

			UIManager.put(component, inputMap);
		}

		return delegate.getStyle(component, id);
	}
}
