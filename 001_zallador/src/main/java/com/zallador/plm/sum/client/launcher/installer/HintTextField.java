/*
 * Text field that shows a gray italic hint while empty and reports empty text for it. It colours a
 * linked label black when filled or white while the hint shows. Unlike the password variant, any
 * external setText call counts as real input.
 */
package com.zallador.plm.sum.client.launcher.installer;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JLabel;
import javax.swing.JTextField;

public class HintTextField extends JTextField implements FocusListener {

	private static final long serialVersionUID = -3433559988494784882L;
	
	private final String hint;
    private boolean showingHint;
    
    private JLabel label;

    public HintTextField(final String value, final String hint, final int col, final JLabel label) {
        // The superclass constructor puts the hint in place through the overridden setText, before
        // hint, label and showingHint are assigned. The lines below then restore the hint state.
        super(hint, col);
        this.hint = hint;
        this.showingHint = value.isEmpty();
        
        this.label = label;
        super.addFocusListener(this);
        // super.setText bypasses the override, so the style has to be set here.
        if(!value.isEmpty()) {
            super.setText(value);
            super.setFont(Utils.DEFAULT_FONT);
            super.setForeground(Color.BLACK);
            this.label.setBackground(Color.BLACK);
        } else {
            super.setFont(Utils.DEFAULT_ITALIC_FONT);
            super.setForeground(Color.GRAY);
            this.label.setBackground(Color.WHITE);
        }
    }

    @Override
    public void focusGained(FocusEvent e) {
        // While the hint shows, getText returns empty, so gaining focus clears the hint; the label
        // is left as it was.
        if(this.getText().isEmpty()){
            super.setText("");
            super.setFont(Utils.DEFAULT_FONT);
            super.setForeground(Color.BLACK);
            this.showingHint = false;
        }
    }
    @Override
    public void focusLost(FocusEvent e) {
        if(this.getText().isEmpty()){
            super.setText(hint);
            super.setFont(Utils.DEFAULT_ITALIC_FONT);
            super.setForeground(Color.GRAY);
            this.showingHint = true;
            this.label.setBackground(Color.WHITE);
        } else {
        	this.label.setBackground(Color.BLACK);
        }

    }
    @Override
    public String getText() {
        // Hides the hint text from callers.
        return showingHint ? "" : super.getText();
    }

    @Override
    public void setText(String text) {
    	super.setText(text);
    	super.setFont(Utils.DEFAULT_FONT);
        super.setForeground(Color.BLACK);
        showingHint = false;

        // the label is not yet set while the superclass constructor runs
        if (label != null) {
        	this.label.setBackground(Color.BLACK);
        }
    }
}
