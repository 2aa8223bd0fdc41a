package com.zallador.distman.utils;

import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.props.CustomPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Stand-in for the installer framework's page base shared by wizard pages and progress groups:
 * the page's fields in display order, its messages (the bundle its {@link CustomPanel} names) and
 * the installer's global variables. {@link InstallerHost} sets the access and shows the fields.
 */
public abstract class SimplifiedInstallerPanel {

	/** Field kinds. */
	enum Kind { TEXT, CHECK, FIELD, BREAK }

	/** One field of the page. */
	static class Field {
		final Kind kind;
		String text;
		final List<String> options = new ArrayList<>();
		int index = -1;
		boolean enabled = true;
		final Map<String, String> props = new HashMap<>();
		final List<SimplifiedActionListener> listeners = new ArrayList<>();

		Field(Kind kind, String text) {
			this.kind = kind;
			this.text = text;
		}
	}

	protected IInstallerAccess installerAccess;
	InstallerHost host;
	final Map<String, Field> fields = new LinkedHashMap<>();
	private ResourceBundle bundle;

	/** @return the message of the page's bundle under key, formatted with args (the key when missing) */
	public String msg(String key, String... args) {
		if (bundle == null) {
			try {
				bundle = ResourceBundle.getBundle(getClass().getAnnotation(CustomPanel.class).resourceBundle(),
						Locale.getDefault(), getClass().getClassLoader());
			} catch (MissingResourceException e) {
				return DistManUtils.msg(null, key, (Object[]) args);
			}
		}
		return DistManUtils.msg(bundle, key, (Object[]) args);
	}

	public void addTextBlock(String id, boolean html, String key, String[] args) {
		fields.put(id, new Field(Kind.TEXT, msg(key, args)));
	}

	public void addTextBlock(String id, String key, String[] args) {
		addTextBlock(id, false, key, args);
	}

	/** Sets the text of a text block; the console shows it at once. */
	public void setText(String id, String key, String[] args) {
		field(id).text = msg(key, args);
		if (host != null) {
			host.out.println(field(id).text);
		}
	}

	/** Sets a display property, e.g. "portRangeCheck" = "1,65534", which the host checks. */
	public void setDisplayProp(String id, String name, String value) {
		field(id).props.put(name, value);
	}

	public void setEnabled(String id, boolean enabled) {
		field(id).enabled = enabled;
	}

	public Object getGlobalVar(String name) {
		return host.globalVars.get(name);
	}

	public void setGlobalVar(String name, Object value) {
		host.globalVars.put(name, value);
	}

	Field field(String id) {
		Field field = fields.get(id);
		if (field == null) {
			throw new IllegalArgumentException("No field " + id + " on page " + getClass().getName());
		}
		return field;
	}
}
