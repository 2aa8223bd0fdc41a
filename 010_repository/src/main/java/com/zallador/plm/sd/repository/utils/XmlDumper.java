/*
 * Scans a jar read from the given stream on its own thread, parses each entry whose name equals
 * the requested name as XML, and runs the XPath expression on it. Matched nodes are either dumped
 * whole or, when a comma-separated attribute list was given, traced as name = value pairs. The
 * thread owns the stream: run reads it to the end and closes it.
 */
package com.zallador.plm.sd.repository.utils;

import com.zallador.plm.sd.common.FileUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.XMLUtils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

class XmlDumper extends Thread
{
  InputStream m_is = null;
  String m_strXpath;
  String m_strEntryNameToLoad;
  String m_strAttributesToDump;
  /**
   * Stays null when no attribute list is given, which makes run dump whole nodes; "id,version"
   * becomes {"id", "version"}.
   */
  String m_arrAttribs[];
  
  public XmlDumper(InputStream is, String strEntryNameToLoad, String strXpath, String strAttributesToDump)
  {
    m_is = is;
    m_strXpath = strXpath;
    m_strEntryNameToLoad = strEntryNameToLoad;
    m_strAttributesToDump = strAttributesToDump;
    if( m_strAttributesToDump != null )
    {
      m_arrAttribs = m_strAttributesToDump.split(",");
    }
  }
  
  public void run() 
  {
    
    JarInputStream jis = null;
    try
    {
      jis = new JarInputStream(m_is);
      
      while (true)
      {
        JarEntry je = jis.getNextJarEntry();

        // A null entry marks the end of the archive and is the only normal exit from the loop.
        if (je == null)
          break;

        String strName = je.getName();
        
        // The loop does not stop after a match, so every entry with this name is parsed.
        if( strName.equals(m_strEntryNameToLoad))
        {
          try
          {
            // The parser would close the jar stream, so it reads through a wrapper that keeps it open.
            Document doc = XMLUtils.parseInputStream(new FilterInputStream(jis) { public void close() {} });
            NodeList lstNodes = XMLUtils.searchInXmlNode(doc, m_strXpath);
            if( m_strAttributesToDump == null )
            {
              XMLUtils.dumpNodeList(lstNodes);
            }
            else
            {
              int iLength = lstNodes.getLength();
              
              for (int i = 0; i < iLength; i++)
              {
                // The cast requires each node the XPath selects to be an Element.
                logElementAttributes((Element) lstNodes.item(i), m_arrAttribs);
              }
            }
          }
          catch (XPathExpressionException e)
          {
            // Parse and XPath errors are logged per entry and scanning continues; only an
            // IOException ends the scan.
            Utils.logException( e.getMessage(), e);
          }
          catch (TransformerException e)
          {
            Utils.logException( e.getMessage(), e);
          }
          catch (ParserConfigurationException e)
          {
            Utils.logException( e.getMessage(), e);
          }
          catch (SAXException e)
          {
            Utils.logException( e.getMessage(), e);
          }
        }
      }
    }
    catch (IOException e)
    {
      Utils.logException( e.getMessage(), e);
    }finally
    {
      // Closing the jar stream also closes the stream passed to the constructor.
      FileUtils.safeClose( jis );  
    }
  
  }
  
  private void logElementAttributes(Element elem, String[] arrAttribs)
  {
    StringBuilder sb = new StringBuilder();
    
    for( String strAttr : arrAttribs )
    {
      String strVal = elem.getAttribute(strAttr);
      // An absent attribute gives an empty value under DOM rules, so "id" on a matching element
      // yields "id =  ; ".
      sb.append(strAttr).append(" = ").append(strVal).append(" ; "); 
    }
    
    Utils.trace(sb.toString());
    
  }
}
