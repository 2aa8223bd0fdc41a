/*
 * Builds a settings dialog with four labelled text fields, each prefilled from the shared
 * parameters object returned by Utils.getParams(), and writes all four values back to that object
 * only when OK is pressed. init must run before the dialog is shown: it sizes and centers the
 * dialog on the given parent, binds Enter and Escape to the OK and Cancel buttons, adds the label
 * and field components, and ends with addFooterPanel, which creates those buttons. Cancel closes
 * the dialog without writing anything. One GridBagLayout and one GridBagConstraints, held in
 * fields, are shared by the dialog and its footer panel.
 */
package com.zallador.plm.sum.client.launcher.installer.dialogs;

import com.zallador.plm.sum.client.launcher.installer.DeliteCustomPainter;
import com.zallador.plm.sum.client.launcher.installer.DeliteTextFieldUI;
import com.zallador.plm.sum.client.launcher.installer.HintTextField;
import com.zallador.plm.sum.client.launcher.installer.Utils;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.border.LineBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class DeveloperDialog extends AbstractDialog {
	private static final long serialVersionUID = -6345060179162216865L;
	/**
	 * Each field is filled at init from the matching parameter getter and read back by
	 * saveAllStats.
	 */
	private HintTextField repoServerField;
	private HintTextField fixRepoField;
	private HintTextField launcherServerField;
	private HintTextField launcherRepoField;
	private JButton okButton;
	private JButton cancelButton;
	/**
	 * A single layout instance stores constraints per component, so the footer panel can reuse it.
	 */
	private GridBagLayout gBL;
	private GridBagConstraints gBC;

	public DeveloperDialog(JFrame parent, String title) {
		super(parent, title, true);
	}

	/**
	 * Centers on the parent's current bounds. For example, a parent at (100, 50) sized 800x600 has
	 * its center at (500, 350), so a 340x432 Windows dialog is placed at (330, 134).
	 */
	public void init(Component parent) {
		Point location = parent.getLocation();
		Dimension size = parent.getSize();
		double centerX = location.getX() + size.getWidth() / 2;
		double centerY = location.getY() + size.getHeight() / 2;

		gBL = new GridBagLayout();
		gBC = new GridBagConstraints();
		int dialogLength, labelLength, labelHeight;

		// Windows gets a narrower dialog and shorter labels than other platforms; the height of
		// 432 is the same for both.
		if (Utils.isWindows()) {
			dialogLength = 340;
			labelLength = 95;
			labelHeight = 24;
		} else {
			dialogLength = 440;
			labelLength = 110;
			labelHeight = 23;
		}

		setSize(dialogLength, 432);
		setLocation((int) (centerX - getSize().getWidth() / 2), (int) (centerY - getSize().getHeight() / 2));
		setLayout(gBL);

		InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "yes");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "no");
		ActionMap actionMap = getRootPane().getActionMap();
		// These actions reach okButton and cancelButton, which are assigned later in
		// addFooterPanel, so they work only once init has returned.
		actionMap.put("yes", new AbstractAction() {
			private static final long serialVersionUID = 7075929248646855586L;

			@Override
			public void actionPerformed(ActionEvent e) {
				okButton.doClick();
			}
		});
		actionMap.put("no", new AbstractAction() {
			private static final long serialVersionUID = -890875090724847206L;

			@Override
			public void actionPerformed(ActionEvent e) {
				cancelButton.doClick();
			}
		});
		JLabel repoServerLabel = new JLabel("Repo server", JLabel.CENTER);
		repoServerLabel.setBackground(Utils.getDefaultColor());
		repoServerLabel.setForeground(Color.BLACK);
		repoServerLabel.setFont(Utils.DEFAULT_BOLD_FONT);
		repoServerLabel.setPreferredSize(new Dimension(labelLength, labelHeight));
		repoServerLabel.setMinimumSize(new Dimension(labelLength, labelHeight));
		// Across the eight label and field components, the index argument after the first 0 counts
		// up from 0 to 7, one step per component, so each field sits directly below its label.
		Utils.setConstraints(repoServerLabel, gBC, gBL, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 0, 0, 1, 1,
				0.0, 0.0, new Insets(16, 16, 8, 30));
		add(repoServerLabel);

		// The label is passed in alongside the starting value from the parameters and the hint
		// text.
		repoServerField = new HintTextField(Utils.getParams().getRepoServer(), "repo server", 20, repoServerLabel);
		repoServerField.setUI(new DeliteTextFieldUI());
		repoServerField.transferFocusDownCycle();
		Utils.setConstraints(repoServerField, gBC, gBL, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0,
				1, 1, 1, 0.0, 0.0, new Insets(0, 30, 0, 30));
		add(repoServerField);

		JLabel fixRepoLabel = new JLabel("Fix repo", JLabel.CENTER);
		fixRepoLabel.setBackground(Utils.getDefaultColor());
		fixRepoLabel.setForeground(Color.BLACK);
		fixRepoLabel.setFont(Utils.DEFAULT_BOLD_FONT);
		fixRepoLabel.setPreferredSize(new Dimension(labelLength, labelHeight));
		fixRepoLabel.setMinimumSize(new Dimension(labelLength, labelHeight));
		Utils.setConstraints(fixRepoLabel, gBC, gBL, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 0, 2, 1, 1, 0.0,
				0.0, new Insets(24, 4, 8, 30));
		add(fixRepoLabel);

		fixRepoField = new HintTextField(Utils.getParams().getFixRepo(), "fix repo", 20, fixRepoLabel);
		fixRepoField.setUI(new DeliteTextFieldUI());
		Utils.setConstraints(fixRepoField, gBC, gBL, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0, 3,
				1, 1, 0.0, 0.0, new Insets(0, 30, 0, 30));
		add(fixRepoField);

		JLabel launcherServerLabel = new JLabel("Launcher server", JLabel.CENTER);
		launcherServerLabel.setBackground(Utils.getDefaultColor());
		launcherServerLabel.setForeground(Color.BLACK);
		launcherServerLabel.setFont(Utils.DEFAULT_BOLD_FONT);
		launcherServerLabel.setPreferredSize(new Dimension(labelLength, labelHeight));
		launcherServerLabel.setMinimumSize(new Dimension(labelLength, labelHeight));
		Utils.setConstraints(launcherServerLabel, gBC, gBL, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 0, 4, 1,
				1, 0.0, 0.0, new Insets(24, 29, 8, 30));
		add(launcherServerLabel);

		launcherServerField = new HintTextField(Utils.getParams().getLauncherServer(), "launcher server", 20,
				launcherServerLabel);
		launcherServerField.setUI(new DeliteTextFieldUI());
		Utils.setConstraints(launcherServerField, gBC, gBL, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				0, 5, 1, 1, 0.0, 0.0, new Insets(0, 30, 0, 30));
		add(launcherServerField);

		JLabel launcherRepoLabel = new JLabel("Launcher repo", JLabel.CENTER);
		launcherRepoLabel.setBackground(Utils.getDefaultColor());
		launcherRepoLabel.setForeground(Color.BLACK);
		launcherRepoLabel.setFont(Utils.DEFAULT_BOLD_FONT);
		launcherRepoLabel.setPreferredSize(new Dimension(labelLength, labelHeight));
		launcherRepoLabel.setMinimumSize(new Dimension(labelLength, labelHeight));
		Utils.setConstraints(launcherRepoLabel, gBC, gBL, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 0, 6, 1, 1,
				0.0, 0.0, new Insets(24, 23, 8, 30));
		add(launcherRepoLabel);

		launcherRepoField = new HintTextField(Utils.getParams().getLauncherRepo(), "launcher repo", 20,
				launcherRepoLabel);
		launcherRepoField.setUI(new DeliteTextFieldUI());
		Utils.setConstraints(launcherRepoField, gBC, gBL, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				0, 7, 1, 1, 0.0, 0.0, new Insets(0, 30, 0, 30));
		add(launcherRepoField);

		// An empty Canvas with both weights at 1.0 takes up the spare space below the fields.
		Canvas emptySpace = new Canvas();
		Utils.setConstraints(emptySpace, gBC, gBL, GridBagConstraints.WEST, GridBagConstraints.BOTH, -1, 8, 1, 0,
				1.0, 1.0, null);
		add(emptySpace);

		// Must run last, because it creates the buttons that the key bindings above click.
		addFooterPanel();
	}

	/**
	 * Builds a footer row holding a separator, a spacer, OK, Cancel and a second spacer. The two
	 * spacers have equal weight, so they split the spare width and keep the buttons centered.
	 */
	private void addFooterPanel() {
		JPanel footerPanel = new JPanel();
		footerPanel.setLayout(gBL);
		Utils.setConstraints(footerPanel, gBC, gBL, GridBagConstraints.WEST, GridBagConstraints.BOTH, -1, -1, 1, 0,
				1.0, 0, null);

		JSeparator sep = new JSeparator();
		Utils.setConstraints(sep, gBC, gBL, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, -1, -1, 1, 0, 1.0,
				0.0, new Insets(4, 2, 4, 2));
		footerPanel.add(sep);

		Canvas emptySpaceFooter = new Canvas();
		Utils.setConstraints(emptySpaceFooter, gBC, gBL, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, -1,
				-1, 1, 1, 1.0, 1.0, new Insets(6, 6, 6, 0));
		footerPanel.add(emptySpaceFooter);

		okButton = new JButton("OK");
		okButton.setPreferredSize(DeliteCustomPainter.getButtonPreferredSize());
		okButton.setMinimumSize(DeliteCustomPainter.getButtonPreferredSize());
		okButton.setBorder(new LineBorder(Utils.getDefaultColor(), 1));
		okButton.setFont(Utils.DEFAULT_FONT);
		okButton.requestFocusInWindow();
		// Saves before dispose, so the parameters are updated before the dialog closes.
		okButton.addActionListener((e) -> {
			saveAllStats();
			setVisible(false);
			dispose();
		});
		Utils.setConstraints(okButton, gBC, gBL, GridBagConstraints.EAST, GridBagConstraints.NONE, -1, -1, 1, 1, 0.0,
				0.0, new Insets(2, 6, 6, 0));
		// Passing false keeps the listener attached, so OK asks for focus again every time it
		// gains a showing ancestor, such as on each reopening.
		okButton.addAncestorListener(new RequestFocusListener(false));
		footerPanel.add(okButton);

		cancelButton = new JButton("Cancel");
		cancelButton.setPreferredSize(DeliteCustomPainter.getButtonPreferredSize());
		cancelButton.setMinimumSize(DeliteCustomPainter.getButtonPreferredSize());
		cancelButton.setBorder(new LineBorder(Utils.getDefaultColor(), 1));
		// Closes without calling saveAllStats, so edits in the fields are dropped.
		cancelButton.addActionListener((e) -> {
			setVisible(false);
			dispose();
		});
		cancelButton.setFont(Utils.DEFAULT_FONT);
		Utils.setConstraints(cancelButton, gBC, gBL, GridBagConstraints.EAST, GridBagConstraints.NONE, -1, -1, 1, 1,
				0.0, 0.0, new Insets(2, 8, 6, 6));
		footerPanel.add(cancelButton);

		Canvas emptySpaceFooter2 = new Canvas();
		Utils.setConstraints(emptySpaceFooter2, gBC, gBL, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, -1,
				-1, 1, 1, 1.0, 1.0, new Insets(6, 6, 6, 0));
		footerPanel.add(emptySpaceFooter2);

		add(footerPanel);
	}

	/**
	 * Copies each field's text as it is, with no trimming or checking, so an emptied field stores
	 * an empty string.
	 */
	private void saveAllStats() {
		Utils.getParams().setRepoServer(repoServerField.getText());
		Utils.getParams().setFixRepo(fixRepoField.getText());
		Utils.getParams().setLauncherServer(launcherServerField.getText());
		Utils.getParams().setLauncherRepo(launcherRepoField.getText());
	}

	/**
	 * Required by the parent type. The buttons use their own listeners, so nothing happens here.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
	}

	/**
	 * Adds focus to button when added to a container. (While opening the dialog)
	 */
	class RequestFocusListener implements AncestorListener {
		/**
		 * When true, ancestorAdded detaches the listener after the first focus request.
		 */
		private boolean removeListener;

		/**
		 * The no-argument form requests focus only once.
		 */
		public RequestFocusListener() {
			this(true);
		}

		public RequestFocusListener(boolean removeListener) {
			this.removeListener = removeListener;
		}

		/**
		 * Runs when the component or one of its ancestors is added or becomes visible, which is
		 * when a focus request can succeed.
		 */
		@Override
		public void ancestorAdded(AncestorEvent e) {
			JComponent component = e.getComponent();
			component.requestFocusInWindow();
			if (removeListener) {
				component.removeAncestorListener(this);
			}
		}

		@Override
		public void ancestorMoved(AncestorEvent e) {
		}

		@Override
		public void ancestorRemoved(AncestorEvent e) {
		}
	}
}
