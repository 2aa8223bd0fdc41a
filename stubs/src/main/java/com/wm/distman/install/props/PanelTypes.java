package com.wm.distman.install.props;

/**
 * Stand-in for the installer framework's PanelTypes: a page the user fills in, or a group of
 * progress steps.
 */
public enum PanelTypes {
	WIZARD_PANEL,
	PROGRESSGROUP_PANEL
}
