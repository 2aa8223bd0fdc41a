/*
 * Builds the last screen when execute runs. It shows an error message if Parameters holds one,
 * otherwise a success text chosen from the operation flags, followed by a clickable link to the
 * log file and a filler. It then refreshes the main GUI. A run driven by a script exits at once
 * with status 1 or 0; otherwise Enter is bound to exit. Back and Next are both hidden, so this
 * panel ends the flow.
 */
package com.zallador.plm.sum.client.launcher.installer.panels;

import com.zallador.plm.sum.client.launcher.installer.Cleanup;
import com.zallador.plm.sum.client.launcher.installer.Main;
import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.utils.ColorConstants;

import java.awt.Canvas;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

public class FinishPanel extends AbstractPanel {

	private static final long serialVersionUID = 6363299594865026608L;

	@Override
	public void init() {
		//not used
	}

	@Override
	public void setupUI() {		
		Utils.setConstraints(this, gBC, gBL, GridBagConstraints.CENTER, GridBagConstraints.BOTH, -1, -1, 1, 1, 1, 1, new Insets(6, 6, 6, 0));
	}

	@Override
	public void execute() {
		JTextArea messageText;
		// An error counts only when the message is non-null and non-empty; an empty string takes
		// the success branch.
		String errorMessage = Utils.getParams().getErrorMessage();
		String logFile = SUMLogger.getLogFile();		
		if (errorMessage != null && !errorMessage.isEmpty()) 
		{
			messageText = new JTextArea(errorMessage);
			messageText.setFont(defaultBoldFont);
			messageText.setLineWrap(true);	
			messageText.setWrapStyleWord(true);  // instead of CharWrap
			// The text area takes the panel background and cannot be edited or focused, so it
			// shows as plain colored text.
			messageText.setForeground(ColorConstants.DEFAULT_ERROR_COLOR);
			messageText.setBackground(getBackground());
			messageText.setEditable(false);
			messageText.setFocusable(false);
			Utils.setConstraints(messageText, gBC, gBL, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 0, 0, 1, 0, 1.0, 0.0, new Insets(6, 6, 6, 0));
		}
		else {
			String message;
			// The first true flag selects the text, in this order: writing a script, then image
			// creation, then script editing, with the installation message as the default.
			if (Utils.getParams().isWriteScript()) {
				message = getResource("FinishPanelMessages.WriteScriptSuccessful");
			}
			else if (Utils.getParams().isCreateImageRadioSelected()) {
				message = getResource("FinishPanelMessages.WriteImageSuccessful");
			}
			else if (Utils.getParams().isEditScript()) {
				// For script editing, the path from getWriteScript is placed into the message.
				message = String.format("Installation script file %s is written successfully.", Utils.getParams().getWriteScript());
			}
			else{
				message = getResource("FinishPanelMessages.InstallationSuccessful");
			}
			messageText = new JTextArea(message);
			messageText.setFont(defaultBoldFont);
			messageText.setLineWrap(true);
			messageText.setWrapStyleWord(true);  // instead of CharWrap
			messageText.setEditable(false);
			messageText.setFocusable(false);
			Utils.setConstraints(messageText, gBC, gBL, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 0, 0, 1, 0, 1.0, 0.0, new Insets(6, 6, 6, 0));
			
			// Temporary logs are made deletable only on the success branch; after an error this
			// call is skipped.
			SUMLogger.makesAllTempLogsDeletable();
		}
		
		this.add(messageText);
		
		if (logFile != null) {

			// The HTML underline makes the path look like a link, and the hand cursor and click
			// handler make it act like one.
			JLabel linkToLogFile = new JLabel("<HTML><U>" + logFile + "</U></HTML>");
			linkToLogFile.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			linkToLogFile.setFont(defaultFont);
			linkToLogFile.setForeground(ColorConstants.DEFAULT_DELITE_COLOR);

			linkToLogFile.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					try {
						// Without desktop support a click does nothing; an IOException from
						// opening the file is logged, not shown to the user.
						if (Desktop.isDesktopSupported()) {
							Desktop.getDesktop().open(new File(logFile));
						}
					} catch (IOException ex) {
						SUMLogger.logError(ex.toString(), ex);
					}
				}
			});
			Utils.setConstraints(linkToLogFile, gBC, gBL, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, 0, 1, 1, 0, 0, 0, new Insets(6, 6, 6, 0));
			this.add(linkToLogFile);
		}

		// Filler that takes up the remaining space below the message and the log file link
		Canvas emptySpace = new Canvas();
		// Sits in row 2 with weights of 10, so it takes the spare space and keeps the message and
		// link at the top.
		Utils.setConstraints(emptySpace, gBC, gBL, GridBagConstraints.WEST, GridBagConstraints.BOTH, 0, 2, 1, 0, 10, 10, null);
		this.add(emptySpace);

		// refresh installer
		Main gui = (Main)manager.getGUI();
		// The cast requires the manager's GUI to be a Main instance.
		gui.refresh();
		// Exit if started from a script
		if(Utils.getParams().isReadScript()) {
			// Script runs exit here, before the Enter binding is set up: 1 when a non-empty error
			// message is present, 0 otherwise.
			if (errorMessage != null && !errorMessage.isEmpty()) 
				Cleanup.exit(1);
			else
				Cleanup.exit(0);
		}
		
		//handle [Enter] key to quit installer
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ok");
		// Registered on the root pane, so Enter quits from anywhere in the focused window.
		getRootPane().getActionMap().put("ok", new AbstractAction() {			
			private static final long serialVersionUID = 5758685648968780495L;
			@Override
			public void actionPerformed(ActionEvent e) {				
				if (errorMessage != null)				
					Cleanup.exit(1);
				else
					Cleanup.exit(0);
			}
		});
	}

	@Override
	public boolean isOkToContinue() {
		return true;
	}

	@Override
	public boolean hasBackButton() {
		return false;
	}

	@Override
	public boolean hasNextButton() {
		return false;
	}

	@Override
	public void cancel() {
		SUMLogger.logDebug(getSimpleClassName() + "The cancel() method is doing nothing");
	}

}
