/*
 * Bootstraps a web repository service in the OSGi framework in two stages. start opens a tracker
 * for the web server service whose class name is set in currentWebRepoServiceImpl.properties. When
 * that service appears, Customizer2 opens a second tracker for IInstallerToolsFactory. When
 * Customizer sees a tools service from the expected bundle, it builds the implementation class
 * named in the same properties by reflection and registers it as WebRepositoryService. Removing
 * either tracked service unregisters that registration, and both customizers share the enclosing
 * fields, so start must set m_bundleContext before either tracker opens.
 */
package com.zallador.plm.sd.web.repository;

import com.zallador.install.tools.IInstallerToolsFactory;
import com.zallador.plm.sd.common.ServiceAccess;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements BundleActivator, ServiceListener 
{
    /**
     * Implementation built by getWebRepoServiceImplementation; Customizer registers this field,
     * not the method's return value.
     */
    private WebRepositoryService m_service;
    /**
     * Set in Customizer.addingService and unregistered by both customizers' removedService, so
     * unregister can run twice on it; OSGi then throws IllegalStateException, which both handlers
     * catch and log at debug level.
     */
    private ServiceRegistration  m_webRepoServiceRegistration;
    protected BundleContext m_bundleContext;
    final static Logger log = LoggerFactory.getLogger(Activator.class);
    /**
     * The tools service tracker
     */
    private ServiceTracker toolsServiceTracker;
    /**
     * Tracks the web server service named by the serverClassName property; created in start and
     * closed in stop.
     */
    private ServiceTracker m_objWebServerServiceTracker;
    /**
     * The tools service.
     */
    protected IInstallerToolsFactory tools;
    
 // constructor
    public Activator() throws IOException 
    {
        // if properties have not been loaded...
        if ( m_props == null ) 
        {
            // load properties from file
            InputStream objResourceAsStream = this.getClass().getClassLoader().getResourceAsStream(
                    "currentWebRepoServiceImpl.properties");
            // m_props is null on every construction because its field initializer runs before this
            // body, so each Activator reads the file once; a missing resource leaves an empty
            // Properties, whose getProperty calls then return null.
            m_props = new Properties();
            if (objResourceAsStream != null) 
            {
                m_props.load(objResourceAsStream);
            }
        }
    }

    public void start(BundleContext context) throws Exception 
    {
        log.trace("Activator.start()");
        m_bundleContext = context;
        Properties  props = getProperties();
        String      strServiceClassName = props.getProperty("serverClassName");
        log.trace("Activator.start()strServiceClassName = "+strServiceClassName);
        // Customizer2 receives each service registered under the configured class name.
        m_objWebServerServiceTracker = new ServiceTracker (this.m_bundleContext, strServiceClassName, new Customizer2());
        log.trace("Activator.start()m_objWebServerServiceTracker = "+m_objWebServerServiceTracker);
        // Opening calls Customizer2.addingService for any matching service already registered,
        // which is why m_bundleContext is assigned above first.
        m_objWebServerServiceTracker.open();
        log.trace("Activator.start()Finished");
    }

    public void stop(BundleContext context) throws Exception 
    {
        // the tools tracker only exists once the web server service has appeared
        if (toolsServiceTracker != null)
        {
            toolsServiceTracker.close();
        }
        // Closing this tracker calls Customizer2.removedService for the tracked web server
        // service, which unregisters the repository service and closes the tools tracker again.
        m_objWebServerServiceTracker.close();
        this.m_service = null;
        this.m_bundleContext = null;
    }
    
    @Override
    public void serviceChanged(ServiceEvent ev) {
    }

    private WebRepositoryService getWebRepoServiceImplementation(IInstallerToolsFactory toolsP) throws 
        IOException, ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        Properties props = getProperties();
        String strClassName = props.getProperty("currentImplClass");
        // Class.forName resolves through the class loader that defined Activator, so the
        // implementation class must be visible to this bundle.
        Class clazWebRepoImpl = Class.forName(strClassName);
        // looking up the Constructor
        Class[] arrParamsClasses = new Class[] { IInstallerToolsFactory.class};
        // The implementation must declare a public constructor taking exactly one
        // IInstallerToolsFactory, otherwise NoSuchMethodException is thrown.
        Constructor constructor = clazWebRepoImpl.getConstructor(arrParamsClasses);
        // Initializing the Object by invoking the constructor
        Object[] arrParamsObjects = new Object[] {toolsP};
        // Any exception thrown inside that constructor arrives wrapped in
        // InvocationTargetException.
        Object newInstance = constructor.newInstance(arrParamsObjects);
        return this.m_service = (WebRepositoryService) newInstance;
    }
    
    
    /**
     * This service customizer is added to the service tracker when
     * the bundle starts and it will be called back when the specific service
     * instance is created.
     */
    private class Customizer2 implements ServiceTrackerCustomizer
    {
        /* (non-Javadoc)
         * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
         */
        public Object addingService (ServiceReference reference)
        {
            log.trace("Activator.Customizer2.addingService()");
            log.trace("Customizer2 - Service reference: " + reference.getBundle().getSymbolicName());
            // Register self as customizer for the IInstaller service
            toolsServiceTracker = new ServiceTracker(m_bundleContext, IInstallerToolsFactory.class
                    .getName(), new Customizer());
            toolsServiceTracker.open();
            
            log.trace("Activator.Customizer2.addingService()return m_bundleContext.getService(reference);");
            // Return actual service instance
            return m_bundleContext.getService(reference);
        }

        /* (non-Javadoc)
         * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi.framework.ServiceReference, java.lang.Object)
         */
        public void modifiedService (ServiceReference reference, Object service)
        {
        }

        /* (non-Javadoc)
         * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi.framework.ServiceReference, java.lang.Object)
         */
        public void removedService (ServiceReference reference, Object service)
        {
            log.trace("Activator.Customizer2.removedService()");
            // unregister my servce
            if (m_webRepoServiceRegistration != null) 
            {
                try {
                    m_webRepoServiceRegistration.unregister();
                } catch (Exception e) 
                {
                    log.debug("Activator.Customizer2.removedService(): Exception" + e.getMessage());
                }
            }
            // Closing the tools tracker calls Customizer.removedService for each tools service it
            // still tracks, which repeats the unregister above.
            toolsServiceTracker.close();
        }
    }
    
    
    /**
     * This service customizer is added to the tools service tracker when
     * the web server service appears and it will be called back when the
     * tools service instance is created.
     */
    private class Customizer implements ServiceTrackerCustomizer
    {
        /* (non-Javadoc)
         * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
         */
        public Object addingService (ServiceReference reference)
        {
            log.trace("Activator.Customizer.addingService()");
            String bundleName = reference.getBundle().getSymbolicName();
            log.trace("Customizer - Service reference: " + reference.getBundle().getSymbolicName());
            // Only a tools service from this bundle symbolic name is accepted; returning null
            // makes the tracker ignore the reference, so tools services from other bundles never
            // trigger creation.
            if (!bundleName.equals("com.zallador.plm.sd.itools.tools.api"))
            {
                return null;    
            }
            // Tools service needed to create the WebRepositoryService
            tools = ServiceAccess.instance().get(
                    m_bundleContext, IInstallerToolsFactory.class);
            
            // The implementation receives the factory obtained through ServiceAccess, not the
            // object behind the tracked reference.
            try {
                getWebRepoServiceImplementation(tools);
            } catch (SecurityException | IllegalArgumentException | IOException
                    | ClassNotFoundException | NoSuchMethodException | InstantiationException
                    | IllegalAccessException | InvocationTargetException e) {
                log.warn("Exception:", e);
                Common.debugException(e);
                // Returning null leaves this tools service untracked and skips registration, so
                // removedService is not called for it later.
                return null;
            }
            // Registered under the WebRepositoryService interface name with no service properties;
            // the registration is kept so the removedService handlers can undo it.
            m_webRepoServiceRegistration = m_bundleContext.registerService(
                    WebRepositoryService.class.getName(),
                    m_service, null);
            log.trace("Activator.Customizer.addingService()m_bundleContext.registerService");
            // Return actual service instance
            return m_bundleContext.getService(reference);
        }

        /* (non-Javadoc)
         * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi.framework.ServiceReference, java.lang.Object)
         */
        public void modifiedService (ServiceReference reference, Object service)
        {
        }

        /* (non-Javadoc)
         * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi.framework.ServiceReference, java.lang.Object)
         */
        public void removedService (ServiceReference reference, Object service)
        {
            log.trace("Activator.Customizer.removedService()");
            log.trace("Service reference: " + reference.getBundle().getSymbolicName());
            // unregister my servce
            if (m_webRepoServiceRegistration != null) 
            {
                try {
                    m_webRepoServiceRegistration.unregister();
                } catch (Exception e) 
                {
                    log.debug("Activator.Customizer.removedService(): Exception" + e.getMessage());
                }
            }
        }
    }
    
    
    /**
     * @return the properties
     */
    public Properties getProperties() 
    {
        // Returns the instance loaded in the constructor; Common.getProperties reads the same
        // resource into its own static copy.
        return m_props;
    }

    /** the properties */
    private Properties m_props = null;
    
}
