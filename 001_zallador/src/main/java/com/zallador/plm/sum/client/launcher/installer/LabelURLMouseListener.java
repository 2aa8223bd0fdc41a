package com.zallador.plm.sum.client.launcher.installer;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.net.URL;

/**
 * A MouseListener that opens the URL in the browser on click and shows a hand cursor on hover
 *
 */
public class LabelURLMouseListener extends LabelURLListener
{
    /**
     * parent must not be null, because the hover handlers set its cursor.
     */
    public LabelURLMouseListener(Component parent, URL url) {super(parent, url);}
    
    public void mouseClicked(MouseEvent mEvent)
    {
        mEvent.consume();
        launchBrowser();
    }
    
    public void mouseEntered(MouseEvent mEvent)
    {
        mEvent.consume();
        parent.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }
    public void mouseExited(MouseEvent mEvent)
    {
        mEvent.consume();
        parent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
}
