package com.zallador.plm.sum.client.launcher.installer;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.net.URL;

/**
 * A KeyListener that opens the URL in the browser when Enter or Space is pressed.
 *
 */
public class LabelURLKeyListener extends LabelURLListener
{
    public LabelURLKeyListener(Component parent, URL url) {super(parent, url);}
    
    public void keyPressed(KeyEvent kEvent)
    {
        // Either the key code or the key character triggers it, which covers both forms of Enter
        // and Space.
        if (kEvent.getKeyCode() == KeyEvent.VK_ENTER || 
            kEvent.getKeyChar() == '\n' ||
            kEvent.getKeyCode() == KeyEvent.VK_SPACE ||
            kEvent.getKeyChar() == ' ')
        {
            // Consumed so later listeners treat the key as handled.
            kEvent.consume();
            launchBrowser();
        }
    }
}
