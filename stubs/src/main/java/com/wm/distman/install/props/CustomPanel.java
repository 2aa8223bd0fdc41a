package com.wm.distman.install.props;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the installer framework's CustomPanel: marks a class as an installer page; the
 * installer finds the pages by it and orders them by stage and rank.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CustomPanel {

	String name();

	PanelTypes type();

	Stages stage();

	/** Order within the stage, lowest first. */
	String rankBias() default "50";

	/** Comma separated pages this one runs after on install. */
	String installAfter() default "";

	/** Comma separated pages this one runs before on uninstall. */
	String uninstallBefore() default "";

	/** Base name of the page's message bundle. */
	String resourceBundle() default "";
}
