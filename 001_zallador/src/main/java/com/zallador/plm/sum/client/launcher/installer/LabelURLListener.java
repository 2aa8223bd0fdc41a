/*
 * Base listener for clickable URL labels. It keeps the owning component and the target URL;
 * launchBrowser passes the URL's external form to displayURL, which rewrites it and starts
 * rundll32 with it as the last argument. Every listener method here is empty, so subclasses
 * override the events they react to and call launchBrowser. Any exception from displayURL goes to
 * showError under one resource key, and showError does nothing unless a subclass overrides it.
 */
package com.zallador.plm.sum.client.launcher.installer;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * A MouseListener/KeyListener to let us bring up the browser
 *
 */
public class LabelURLListener implements MouseListener, KeyListener
{
    protected static final String WIN_PATH = "rundll32";
    protected static final String WIN_FLAG = "url.dll,FileProtocolHandler";
    protected Component parent;
    protected URL url;
    
    public LabelURLListener(Component parent, URL url)
    {
        this.parent = parent;
        this.url = url;
    }
    
    /* does nothing by default; override to display the error */
    protected void showError(String resourceString, String msg)
    {
    }
    
    /* call showError with the Exceptions toString */
    protected void showError(String resourceString, Exception ex)
    {
        // Reduces the exception to its toString text, so an override only needs to handle the
        // String form.
        showError(resourceString, ex.toString());
    }
    
    protected void launchBrowser()
    {
        try
        {
            displayURL(url.toExternalForm());
        }
        catch(IOException ioe)
        {
            showError("AdvancedInstallPanel.browserException", ioe);
        }
        catch(InterruptedException ie)
        {
            showError("AdvancedInstallPanel.browserException", ie);
        }
        catch(Exception ex)
        {
             showError("AdvancedInstallPanel.browserException", ex);
        }
    }
    
    /* opens the url through the Windows URL protocol handler */
  public static int displayURL(String url) throws IOException, InterruptedException
  {
      url = fixURL(url);
      url = URLDecoder.decode(url);
      String strFile = "file:/";
      if(url.startsWith(strFile))
      {
          url = url.substring(strFile.length());
          if(url.charAt(0) == '/')
              url = url.substring(1);
      }
      try
      {
              Runtime runtime = Runtime.getRuntime();
              // The command goes as separate array elements, so spaces in the decoded path stay
              // inside one argument.
              runtime.exec(new String[] {
                  WIN_PATH, WIN_FLAG, url
              });
      }
      catch(IOException e)
      {           
          // failure to start the browser is ignored
      }
      // The result is 0 whether or not the process started.
      return 0;
  }

    protected static String fixURL(String url)
    {
        // Fix Url to have xx:// instead of xx:/...
        if(url.startsWith("file:/") && !url.startsWith("file://"))
                url = "file://" + url.substring("file:/".length());
        else
        if(url.startsWith("http:/") && !url.startsWith("http://"))
                url = "http://" + url.substring("http:/".length());
        return url;
    }
    
    public void mouseEntered(MouseEvent mEvent) {}
    public void mouseExited(MouseEvent mEvent) {}
    public void mouseClicked(MouseEvent mEvent) {}
    public void mousePressed(MouseEvent mEvent) {}
    public void mouseReleased(MouseEvent mEvent) {}
    public void keyPressed(KeyEvent kEvent) {}
    public void keyReleased(KeyEvent kEvent) {}
    public void keyTyped(KeyEvent kEvent) {}
}
