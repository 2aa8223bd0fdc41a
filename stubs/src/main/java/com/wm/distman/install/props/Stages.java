package com.wm.distman.install.props;

/**
 * Stand-in for the installer framework's Stages: where in the installer's run a page comes, in
 * run order (after the product selection, after the files are copied).
 */
public enum Stages {
	POSTPRODSELECT_STAGE,
	POSTFILECOPY_STAGE
}
