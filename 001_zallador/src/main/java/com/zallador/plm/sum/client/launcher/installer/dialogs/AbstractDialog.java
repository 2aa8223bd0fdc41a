/*
 * Base for the installer's dialogs: a JDialog that is also its own ActionListener, so subclasses
 * register themselves on their buttons and handle clicks in actionPerformed.
 */
package com.zallador.plm.sum.client.launcher.installer.dialogs;

import com.zallador.plm.sum.client.launcher.installer.Constants;

import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JFrame;

public abstract class AbstractDialog extends JDialog implements Constants, ActionListener {
	
	private static final long serialVersionUID = -8066822762612138042L;
	
	public AbstractDialog() {}
	
	public AbstractDialog(JFrame parent, String title, boolean modal) {
		super(parent, title, modal);
		
	}

}
