package com.zallador.plm.sum.client.launcher.installer;

import java.awt.Color;

import javax.swing.JComboBox;

/**
 * Combo box of plain strings on a white background, styled by the Synth look and feel of the
 * installer (laf.xml).
 */
public class SynthComboBox extends JComboBox<String> {

	private static final long serialVersionUID = 1L;

	/**
	 * The first item of the array starts out selected.
	 */
	public SynthComboBox(String[] items) {
		super(items);
		setBackground(Color.WHITE);
	}
}
