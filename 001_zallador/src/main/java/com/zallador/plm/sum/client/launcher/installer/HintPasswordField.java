/*
 * Password field that shows a readable gray italic hint while empty and a masked value otherwise.
 * It colours a linked label black when filled or white while the hint shows, and focus events
 * switch between the two states.
 */
package com.zallador.plm.sum.client.launcher.installer;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JLabel;
import javax.swing.JPasswordField;

public class HintPasswordField extends JPasswordField implements FocusListener {

	private static final long serialVersionUID = 4209511298132208045L;

	private final String hint;
    /**
     * True exactly while the hint text is displayed; getPassword relies on it to hide the hint.
     */
    private boolean showingHint;
    
    private JLabel label;

    /**
     * Both value and label must be non-null. An echo character of zero turns masking off so the
     * hint is readable.
     */
    public HintPasswordField(final String value, final String hint, final int col, final JLabel label) {
        super(col);
        super.addFocusListener(this);
        
        this.hint = hint;
        this.showingHint = value.isEmpty();
        
        this.label = label;
        
        if(!value.isEmpty()) {
            super.setEchoChar('*');
            super.setText(value);
            super.setFont(Utils.DEFAULT_FONT);
            super.setForeground(Color.BLACK);
            this.label.setBackground(Color.BLACK);
        } else {
        	super.setEchoChar((char)0);
            super.setText(hint);
            super.setFont(Utils.DEFAULT_ITALIC_FONT);
            super.setForeground(Color.GRAY);
            this.label.setBackground(Color.WHITE);
        }
    }

    @Override
    public void focusGained(final FocusEvent e) {
        // While the hint shows, getPassword reports length zero, so gaining focus clears the hint
        // and restores masking.
        if(this.getPassword().length == 0){
        	super.setText("");
        	super.setEchoChar('*');
            super.setFont(Utils.DEFAULT_FONT);
            super.setForeground(Color.BLACK);
            this.showingHint = false;
        }
    }
    @Override
    public void focusLost(final FocusEvent e) {
        // Leaving an empty field puts the hint back; otherwise only the label is marked as filled.
        if(this.getPassword().length == 0){
            super.setText(hint);
            super.setEchoChar((char)0);
            super.setFont(Utils.DEFAULT_ITALIC_FONT);
            super.setForeground(Color.GRAY);
            this.showingHint = true;
            this.label.setBackground(Color.WHITE);
        } else {
        	this.label.setBackground(Color.BLACK);
        }
    }

    @Override
    public char[] getPassword() {
        // Returns an empty array while the hint shows, so callers never receive the hint as a
        // password.
        return this.showingHint ? "".toCharArray() : super.getPassword();
    }
}
