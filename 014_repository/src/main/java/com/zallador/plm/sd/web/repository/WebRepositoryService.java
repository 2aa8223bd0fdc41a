package com.zallador.plm.sd.web.repository;

import java.net.URL;
import java.util.HashMap;
import java.util.List;

/**
 * The service whose implementation is responsible for publishing
 * a local repository on a web server and returning a public URL to it.
 * 
 * 
 */
public interface WebRepositoryService
{
  /** the name of this service */
  public static final String SERVICE_NAME = 
    WebRepositoryService.class.getName();

  /**
   * Publish an artifact repository on the web server.
   * 
   * The new URL(s) for reaching this repository will be returned
   * 
   * @param repoName name of the directory where the web server can find the repository
   * @param repoDir  name of the directory where the repository resides
   * 
   * @throws WebRepositoryException on error
   */
  @Deprecated
  URL publishRepository( String      repoName,
			 java.io.File   repoDir)
    throws WebRepositoryException;
  
  /**
   * Publish an artifact repository on the web server.
   * 
   * The new URL(s) for reaching this repository will be returned
   * 
   * @param repoName name of the directory where the web server can find the repository
   * @param ctxName name of the repository tier. can be null for default.
   * @param lParams parameters to the publishing.
   * @param repoDir  name of the directory where the repository resides
   * 
   * @throws WebRepositoryException on error
   */
  URL publishRepository( String      repoName,
      String ctxName,
	  HashMap      lParams,
	  java.io.File   repoDir)
    throws WebRepositoryException;

  /**
   * Removes the web context published under ctxName.
   */
  void tearDownWebContext (String ctxName) throws WebRepositoryException;

  /**
   * JBoss only.
   * Tomcat should already be created with login service via server.xml. This service will be separate.
   * A list of roles are specified. Each role will create a dynamic subdirectory off repo. Each role will have a login defined.
   * All landscapes with that landscape will have that login. This will be used for cases where some
   * user wants to be beyond the hosts security and wants a working standalone mirror that has
   * distinct authentication. If JBoss plugin is ever made available, user can use that and these APIs can be removed.
   * If user wants LDAP/AD/default landscape integrated security then they can use mirror EAR.
   * @param realm
   * @param user
   * @param pw
   * @param repoLocation
   * @param roles
   */
  void addLoginService (String realm, String user, String pw, String repoLocation, String[] roles) throws WebRepositoryException;

  /**
   * JBoss only. See comments that are at addLoginService().
   * @param repoLocation
   */
  void removeLoginService (String repoLocation) throws WebRepositoryException;

  /**
   * Publish an artifact repository on the web server.
   * 
   * The new URL(s) for reaching this repository will be returned
   * 
   * @param repoName name of the directory where the web server can find the repository
   * @param ctxName name of the repository tier
   * @param repoDir  name of the directory where the repository resides
   * 
   * @throws WebRepositoryException on error
   */
  URL publishRepository( String      repoName,
      String      ctxName,
		 java.io.File   repoDir)
    throws WebRepositoryException;
  /**
   * Publish a repository on the web server.
   * 
   * The new 'webRepo' URL(s) for reaching this repository will be returned
   * 
   * @param repoName name of the directory where the web server can find the repository
   * @param repoDir  name of the directory where the repository resides
   * 
   * @throws WebRepositoryException on error
   */
  List<URL> publishWebRepository( String      repoName,
		 java.io.File   repoDir)
    throws WebRepositoryException;
  
  /**
   * Publish an artifact repository on the web server.
   * 
   * The new URL(s) for reaching this repository will be returned
   * 
   * @param repoName name of the directory where the web server can find the repository
   * @param hostname the host name of the webserver
   * @param ctxName name of the repository tier
   * @param lParams parameters to the publishing.
   * @param repoDir  name of the directory where the repository resides
   * 
   * @throws WebRepositoryException on error
   */
  URL publishRepository( String      repoName,
      String hostname,
      String ctxName,
	 HashMap      lParams,
	  java.io.File   repoDir)
    throws WebRepositoryException;
  
}
