package com.wm.distman.install;

import java.io.PrintStream;

/**
 * Stand-in for the installer framework's DMLabel: a label of the installer window (the footer
 * status line). The stand-in has no window and shows the text on the host's output.
 */
public class DMLabel {

	private final PrintStream out;

	public DMLabel(PrintStream out) {
		this.out = out;
	}

	public void setText(String text) {
		out.println(text);
	}
}
