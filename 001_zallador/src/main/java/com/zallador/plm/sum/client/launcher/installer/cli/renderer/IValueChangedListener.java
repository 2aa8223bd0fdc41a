/*
 * Callback with no arguments, signalling that a value has changed.
 */
package com.zallador.plm.sum.client.launcher.installer.cli.renderer;

public interface IValueChangedListener {
    public void valueChanged();
}
