package com.zallador.plm.sd.agent;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

/**
 * Equinox application entry point; parses -targetProduct, -repository and -operation from the
 * launch arguments.
 */
public class Application implements IApplication{
	
	//Supported parameter names
	private static final String OPERATION_PARAM = "-operation";
	private static final String REPOSITORY_PARAM = "-repository";
	private static final String TARGET_PRODUCT_PARAM = "-targetProduct";
	//Parameter values
	private IApplicationContext context;
	private String profileName;
	private URI repoUri;
	private String operation;
	
	@Override
	public Object start(IApplicationContext context) throws Exception {
		System.out.println("Software AG Product Provisioning Application");
		this.context = context;
		//Parsing and validating parameters
		Object args = context.getArguments();
		// The launch arguments are read as a raw map of string key to string value; a non-string
		// entry fails with ClassCastException at the cast below.
		int result = parseArgs((Map)args);
		// A nonzero result returns before applicationRunning() is signalled, so a parameter error
		// ends the application with exit code 1.
		if(result != 0){
			//stop on parameter error
			return result;
		}		context.applicationRunning();
		run();
		return IApplication.EXIT_OK;
	}

	@Override
	public void stop() {}
	
	/**
	 * Returns 1 on the first bad repository URI or on a missing target product or repository, else
	 * EXIT_OK; unknown keys only warn.
	 */
	private Integer parseArgs(Map args){
		for(Iterator it = args.entrySet().iterator(); it.hasNext();){
			Map.Entry<String, String> entry = (Map.Entry<String, String>)it.next();
			String key = entry.getKey();
			String value = entry.getValue();
			
			//Identify the parameter
			if(TARGET_PRODUCT_PARAM.equals(key)){
				profileName = value;
			}else if(REPOSITORY_PARAM.equals(key)){
				try{
					repoUri = new URI(value);
				}catch(URISyntaxException e){
					logError("Repository parameter has to be a valid URI. Message: "+e.getMessage());
					return 1;
				}
			}else if(OPERATION_PARAM.equals(key)){
				operation = value;
			}else{
				System.out.println("[WARN] Unknown parameter: "+key);
			}
		}
		//Validation
		if(profileName == null){
			logError("Target product has to be specified.");
			return 1;
		}else if(repoUri == null){
			logError("Repository URI has to be specified.");
			return 1;
		}
		// Operation is optional and falls back to "install".
		if(operation == null){
			operation = "install";
			System.out.println("[INFO] Missing '-operation' parameter. Default to 'install'.");
		}
		return IApplication.EXIT_OK;
	}
	
	private void logError(String message){
		System.err.println("[ERROR] " + message);
	}
	
	public Integer run() {
		context.getArguments();
		return IApplication.EXIT_OK;
	}
}
