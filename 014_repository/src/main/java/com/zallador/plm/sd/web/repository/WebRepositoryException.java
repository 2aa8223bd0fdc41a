/*
 * Checked exception for web repository service failures that can carry a numeric status code;
 * getStatusCode returns 0 when a constructor without a status argument built it.
 */
package com.zallador.plm.sd.web.repository;

/*
 * The exception raised by WebRepositoryService methods
 */
public class WebRepositoryException extends Exception
{
  private int status_code = 0;
  
  public WebRepositoryException(String msg)
  {
    super(msg);
  }
  
  public WebRepositoryException(String msg, int status)
  {
    super(msg);
    status_code=status;
  }
  
  public WebRepositoryException(String msg, Throwable th)
  {
    super(msg, th);   
  }
  
  public WebRepositoryException(String msg, Throwable th, int status)
  {
    super(msg, th); 
    status_code=status;
  }

  public int getStatusCode(){
	  return status_code;
  }
  
}
