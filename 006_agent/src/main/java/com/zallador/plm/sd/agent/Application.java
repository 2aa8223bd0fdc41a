/*
 * Runs as an Equinox application that installs every feature group found in one metadata
 * repository into a named target profile. start turns the raw argument array into name-value
 * pairs, and parseArgs fills the three parameter fields and validates them. Only then does run
 * look up the ProvisioningAgent OSGi service, list the repository's groups as features and hand
 * them to its install method. The exit code is 0 on success and 1 on any parameter, lookup or
 * install failure.
 */
package com.zallador.plm.sd.agent;

import com.zallador.plm.sd.agent.unit.Feature;
import com.zallador.plm.sd.agent.unit.FeatureFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Equinox application entry point; parses -targetProduct, -repository and -operation from the
 * application arguments.
 */
public class Application implements IApplication{
	
	//Supported parameter names
	private static final String OPERATION_PARAM = "-operation";
	private static final String REPOSITORY_PARAM = "-repository";
	private static final String TARGET_PRODUCT_PARAM = "-targetProduct";
	//Parameter values
	private IApplicationContext context;
	/**
	 * Value of -targetProduct, which parseArgs requires; run passes it to install as the
	 * destination profile name.
	 */
	private String profileName;
	/**
	 * Parsed from -repository. It is both the repository whose feature groups are queried and the
	 * only repository handed to install.
	 */
	private URI repoUri;
	/**
	 * Value of -operation, defaulted to "install" by parseArgs; run accepts no other value.
	 */
	private String operation;
	
	@Override
	public Object start(IApplicationContext context) throws Exception {
		System.out.println("Software AG Product Provisioning Application");
		this.context = context;
		//Parsing and validating parameters: Equinox hands the application's arguments over as
		//application.args, read here as name-value pairs
		String[] appArgs = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		// A LinkedHashMap keeps the order given on the command line, and a repeated name keeps
		// only its last value.
		Map<String, String> args = new LinkedHashMap<>();
		// Arguments are taken two at a time, so a trailing name with no value is dropped. For
		// example "-targetProduct P -repository" yields only the targetProduct entry and then
		// fails validation for the missing repository.
		for (int i = 0; appArgs != null && i + 1 < appArgs.length; i += 2) {
			args.put(appArgs[i], appArgs[i + 1]);
		}
		int result = parseArgs(args);
		// A nonzero result ends the application before applicationRunning is signalled, so run is
		// never reached with required fields unset.
		if(result != 0){
			//stop on parameter error
			return result;
		}		context.applicationRunning();
		return run();
	}

	@Override
	public void stop() {}
	
	/**
	 * Returns 1 on the first invalid repository URI or a missing required value, and EXIT_OK
	 * otherwise; unknown names only produce a warning. The fields it sets stay on the instance and
	 * are read later by run.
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
					// Only URI syntax is checked here; whether the repository can be reached is
					// found out when run loads it.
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
		if(operation == null){
			operation = "install";
			System.out.println("[INFO] Missing '-operation' parameter. Default to 'install'.");
		}
		return IApplication.EXIT_OK;
	}
	
	private void logError(String message){
		System.err.println("[ERROR] " + message);
	}
	
	/**
	 * Carries out the operation through the provisioning agent service: "install" installs the
	 * feature groups of the repository into the target product's profile. Returns 1 when the
	 * operation fails.
	 */
	public Integer run() {
		// The service is looked up through this bundle's own context, and the reference is null
		// when no ProvisioningAgent service is registered.
		BundleContext bundleContext = FrameworkUtil.getBundle(Application.class).getBundleContext();
		ServiceReference<ProvisioningAgent> reference = bundleContext.getServiceReference(ProvisioningAgent.class);
		if (reference == null || !"install".equals(operation)) {
			logError(reference == null ? "Provisioning agent is not available." : "Unsupported operation: " + operation);
			return 1;
		}
		ProvisioningAgent agent = bundleContext.getService(reference);
		IStatus status;
		try {
			// The p2 agent is used here only to reach its metadata repository manager, which loads
			// the repository.
			IProvisioningAgent p2Agent = agent.getP2AgentProvider().createAgent(null);
			IMetadataRepositoryManager manager = (IMetadataRepositoryManager) p2Agent.getService(IMetadataRepositoryManager.SERVICE_NAME);
			List<Feature> features = new ArrayList<>();
			// createIUGroupQuery matches installable units that are groups, that is, features;
			// each one becomes a Feature built from its id and version string.
			for (IInstallableUnit iu : manager.loadRepository(repoUri, null).query(QueryUtil.createIUGroupQuery(), null)) {
				features.add(FeatureFactory.createFeature(iu.getId(), iu.getVersion().toString()));
			}
			// The repository URI is passed again, wrapped in a mutable list, as the source for the
			// install.
			status = agent.install(features, new ArrayList<>(Arrays.asList(repoUri)), profileName, new NullProgressMonitor());
		} catch (ProvisionException e) {
			// A failure to create the p2 agent or load the repository becomes an error status, so
			// it is reported and mapped to exit code 1 just like an install failure.
			status = AgentUtils.error("Cannot load repository " + repoUri, e);
		}
		System.out.println("[INFO] " + operation + ": " + status);
		// A warning status also counts as a failure here, since isOK is true only for OK severity.
		return status.isOK() ? IApplication.EXIT_OK : 1;
	}
}
