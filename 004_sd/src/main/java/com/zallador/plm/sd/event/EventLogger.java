/*
 * Passes each received OSGi event to every monitor in a list, after logging the event's topic;
 * activate must run first, since it creates the list and seeds it with one installer progress
 * monitor.
 */
package com.zallador.plm.sd.event;

import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.common.monitor.AbstractProvisioningMonitor;
import com.zallador.plm.sd.common.monitor.impl.InstallerProgressMonitor;

import java.util.ArrayList;
import java.util.List;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class EventLogger   implements EventHandler {
	private static Logger logger = LoggerFactory.getLogger(EventLogger.class);
	/**
	 * Stays null until activate runs, so registering or handling an event before then throws a
	 * NullPointerException.
	 */
	List<AbstractProvisioningMonitor> registerMonitors;
	
	
	
	public  void activate() {
		registerMonitors = new ArrayList<AbstractProvisioningMonitor>();
		
		registerMonitors.add(new InstallerProgressMonitor());
		
	}
	
	public  void deactivate() {
		registerMonitors.clear();
	}
	
	public void registerMonitor(AbstractProvisioningMonitor monitor) {
		this.registerMonitors.add(monitor);
	}
	
	@Override
	public void handleEvent(Event event) {
		
		logger.debug("Event received "+event.getTopic());		
		
		for(AbstractProvisioningMonitor monitor : registerMonitors){
			
			// Monitors run in the order they were added, and an exception from one skips the
			// monitors after it.
			monitor.reportEvent(event);
		}
		
	}

	

	

}
