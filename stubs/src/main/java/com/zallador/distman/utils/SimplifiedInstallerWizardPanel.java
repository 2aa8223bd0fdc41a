package com.zallador.distman.utils;

/**
 * Stand-in for the installer framework's SimplifiedInstallerWizardPanel: a page the user fills
 * in. The installer calls beginPanel (false skips the page), shows the fields, then calls
 * executePanel and endPanel. A check box holds options; its index is the checked option, -1 for
 * none.
 */
public abstract class SimplifiedInstallerWizardPanel extends SimplifiedInstallerPanel {

	/** Builds the page; @return false to skip it */
	public abstract boolean beginPanel(boolean install);

	public void executePanel(boolean install) {
	}

	/** @return false to stay on the page */
	public boolean endPanel(boolean install, boolean nextPressed) {
		return true;
	}

	public void addCheckBox(String id, boolean horizontal, boolean checked, String labelKey, String[] labelArgs) {
		Field field = new Field(Kind.CHECK, labelKey == null ? null : msg(labelKey, labelArgs));
		field.index = checked ? 0 : -1;
		fields.put(id, field);
	}

	public void addCheckBox(String id, boolean horizontal, String labelKey, String[] labelArgs) {
		addCheckBox(id, horizontal, false, labelKey, labelArgs);
	}

	/** Adds an option to a check box. */
	public void addIndex(String id, String key, String[] args) {
		field(id).options.add(msg(key, args));
	}

	public void setIndex(String id, int index) {
		setIndex(id, index, false);
	}

	/** Checks the option; with notify the field's listeners are told, as after a user change. */
	public void setIndex(String id, int index, boolean notify) {
		field(id).index = index;
		if (notify) {
			for (SimplifiedActionListener listener : field(id).listeners) {
				listener.actionPerformed(id, index, host.install, false);
			}
		}
	}

	public int getIndex(String id) {
		return field(id).index;
	}

	public void addSimplifiedActionListener(String id, SimplifiedActionListener listener) {
		field(id).listeners.add(listener);
	}

	public void addSeparator() {
		fields.put("separator" + fields.size(), new Field(Kind.BREAK, null));
	}

	/** Starts a new group of fields. */
	public void addPanel() {
		fields.put("panel" + fields.size(), new Field(Kind.BREAK, null));
	}

	public void addTextField(String id, String labelKey, String[] labelArgs, String toolTipKey, String[] values) {
		Field field = new Field(Kind.FIELD, values == null || values.length == 0 ? "" : values[0]);
		field.options.add(msg(labelKey, labelArgs));
		fields.put(id, field);
	}

	public String getText(String id) {
		return field(id).text;
	}
}
