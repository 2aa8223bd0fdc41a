/*
 * Deploys a comma-separated list of features, taken from a comma-separated list of source
 * repositories, into a named instance and reports the outcome as an IStatus. execute reads the
 * three values from the parameter map and passes them to deployFeatutresToProfile. That method
 * turns the text into Feature objects and URIs, then calls the inherited deployFeaturesToProfile
 * overload. A ProvisionException becomes an ERROR status with its message, and a
 * RepositoryException becomes an ERROR status with Could_not_discover. init must run first so that
 * formatter is set before output is written.
 */
package com.zallador.plm.sd.provision.app.commands.impl;

import com.zallador.plm.sd.agent.unit.Feature;
import com.zallador.plm.sd.agent.unit.FeatureFactory;
import com.zallador.plm.sd.provision.app.commands.AbstractRepositoryCommand;
import com.zallador.plm.sd.provision.app.commands.Parameters;
import com.zallador.plm.sd.provision.app.internal.ConsoleFormatter;
import com.zallador.plm.sd.provision.app.messages.Messages;
import com.zallador.plm.sd.repository.RepositoryException;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.ProvisionException;

public class DeployFeaturesToProfile extends AbstractRepositoryCommand {

	@Override
	protected boolean init() {
		// The parent's set-up result is what this method returns, even though the formatter is
		// replaced afterwards.
		boolean result = super.init();
		// set up formatter with the default columns
		formatter = new ConsoleFormatter(null, null);
		return result;
	}

	/**
	 * Each comma-separated feature token is an id or id/version; for example "a.b/1.0,c.d" yields
	 * a.b at version 1.0 and c.d with an empty version.
	 */
	private IStatus deployFeatutresToProfile(String strSourceRepoList, String strFeaturesList,
			String instance) throws RepositoryException {

		IStatus result = null;
		List<Feature> featuresList = new ArrayList<Feature>();
		StringTokenizer stFeatures = new StringTokenizer(strFeaturesList, ",");
		while (stFeatures.hasMoreElements()) {
			String strFeature = stFeatures.nextToken();
			StringTokenizer stFeature = new StringTokenizer(strFeature, "/");
			String strFId = stFeature.nextToken();
			String strFVer = "";
			if (stFeature.hasMoreElements()) {
				strFVer = stFeature.nextToken();
			}
			featuresList.add(FeatureFactory.createFeature(strFId, strFVer));
		}
		List<URI> sourceRepoList = new ArrayList<URI>();
		// A null repository list gives an empty URI list instead of failing.
		StringTokenizer stRepos = new StringTokenizer(strSourceRepoList == null ? "" : strSourceRepoList, ",");
		while (stRepos.hasMoreElements()) {
			// URI.create throws IllegalArgumentException on malformed text, and it is not caught
			// in this class.
			sourceRepoList.add(URI.create(stRepos.nextToken()));
		}
		try {
			// When ProvisionException is thrown, this method returns an error status.
			result = deployFeaturesToProfile(featuresList, sourceRepoList, instance, new NullProgressMonitor(), Boolean.TRUE);
		} catch (ProvisionException e) {
			return new Status(IStatus.ERROR, getPluginId(), e.getMessage(), e);
		}
		// The two separators go to the shared result builder only when formatted output is on, and
		// the returned status is the one from the deploy call.
		StringBuilder output = getResultBuilder();
		if (shouldFormatOutput()) {
			output.append(formatter.getSeparator()).append('\n');
			output.append(formatter.getSeparator()).append('\n');
		}
		return result;
	}

	@Override
	public IStatus execute(Parameters params) {
		HashMap<String, String> paramsMap = params.getParamsMap();
		String strSourceRepoList = paramsMap.get(Messages.Param_SRC_REPOSITORY_LIST);
		String strFeaturesList = paramsMap.get(Messages.Param_FEATURE_LIST);
		String strProfileName = paramsMap.get(Messages.Param_INSTANCE);
		try {
			return deployFeatutresToProfile(strSourceRepoList, strFeaturesList, strProfileName);
		} catch (RepositoryException e) {
			return new Status(IStatus.ERROR, getPluginId(), Messages.Could_not_discover, e);
		}
	}

}
