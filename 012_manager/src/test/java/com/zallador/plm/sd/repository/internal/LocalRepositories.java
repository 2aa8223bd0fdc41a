package com.zallador.plm.sd.repository.internal;

import com.zallador.plm.sd.introspect.InstallerService;
import com.zallador.plm.sd.repository.factories.ProductArtifactRepositoryFactory;
import com.zallador.plm.sd.repository.factories.ProductMetadataRepositoryFactory;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallImageReader;
import com.wm.distman.install.MagicNumbers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collection;

import org.eclipse.equinox.internal.p2.artifact.repository.ArtifactRepositoryManager;
import org.eclipse.equinox.internal.p2.core.AgentLocation;
import org.eclipse.equinox.internal.p2.core.ProvisioningAgent;
import org.eclipse.equinox.internal.p2.core.ProvisioningEventBus;
import org.eclipse.equinox.internal.p2.metadata.repository.MetadataRepositoryManager;
import org.eclipse.equinox.internal.provisional.p2.core.eventbus.IProvisioningEventBus;
import org.eclipse.equinox.p2.core.IAgentLocation;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

/**
 * Loads a local product repository in plain Java the way ProductRepositoryServiceImpl does in the
 * OSGi runtime (a ProductRepositoryImpl whose metadata and artifact repositories are read, then
 * init), except that 010's two repository factories are called directly: p2's repository managers,
 * which only pick the factory named in p2.index, need the running framework. The installer's part
 * is the current platform and the installation directory (system property "installDir").
 */
public final class LocalRepositories {

	/**
	 * A single agent is shared by every load in the JVM; it is created on first use.
	 */
	private static ProvisioningAgent agent;

	private LocalRepositories() {
	}

	/** @return the product repository in dir for the platform */
	public static ProductRepositoryImpl load(File dir, String platform) throws Exception {
		ProvisioningAgent agent = agent();
		ProductRepositoryImpl repository = new ProductRepositoryImpl(null, dir.toURI(), platform, agent, null, installer());
		ProductMetadataRepositoryFactory metadata = new ProductMetadataRepositoryFactory();
		metadata.setAgent(agent);
		ProductArtifactRepositoryFactory artifacts = new ProductArtifactRepositoryFactory();
		artifacts.setAgent(agent);
		// Both factories read the same folder. init runs only after both repositories are set, and
		// setLoaded only after init returns.
		repository.setMetadataRepository(metadata.load(dir.toURI(), platform.hashCode(), null));
		repository.setArtifactRepository(artifacts.load(dir.toURI(), platform.hashCode(), null));
		repository.init();
		repository.setLoaded(true);
		return repository;
	}

	/**
	 * synchronized so that concurrent first calls build only one agent. Its location is a fresh
	 * temp folder, which is not removed here.
	 */
	private static synchronized ProvisioningAgent agent() throws Exception {
		if (agent == null) {
			agent = new ProvisioningAgent();
			agent.registerService(IProvisioningEventBus.SERVICE_NAME, new ProvisioningEventBus());
			agent.registerService(IAgentLocation.SERVICE_NAME, new AgentLocation(Files.createTempDirectory("p2").toUri()));
			agent.registerService(IMetadataRepositoryManager.SERVICE_NAME, new MetadataRepositoryManager(agent));
			agent.registerService(IArtifactRepositoryManager.SERVICE_NAME, new ArtifactRepositoryManager(agent));
		}
		return agent;
	}

	/** The installer's service as far as the repository code asks it. */
	public static InstallerService installer() {
		// Only getInstallDir is answered. Every other method, including toString, equals and
		// hashCode (which a proxy also routes to the handler), throws
		// UnsupportedOperationException.
		IInstallerAccess access = (IInstallerAccess) Proxy.newProxyInstance(LocalRepositories.class.getClassLoader(),
				new Class<?>[] { IInstallerAccess.class }, (proxy, method, args) -> {
					if (method.getName().equals("getInstallDir")) {
						// Falls back to java.io.tmpdir when the installDir property is not set.
						return System.getProperty("installDir", System.getProperty("java.io.tmpdir"));
					}
					throw new UnsupportedOperationException(method.getName());
				});
		// Platform answers come from DistManUtils for the machine running the test. getInstallVar
		// and getServerSuiteVersions return null, and generateInstallScript throws.
		return new InstallerService() {
			public String getInstallVar(String name) {
				return null;
			}

			public IInstallerAccess getInstallerAccess() {
				return access;
			}

			public String getCurrentOSPlatformString() {
				return DistManUtils.pkgString();
			}

			public String[] getKnownOSPlatformStrings() {
				return DistManUtils.supportedPlatforms();
			}

			public String[] getServerSuiteVersions() {
				return null;
			}

			public MagicNumbers getMagicNumbersHelper() {
				return new MagicNumbers(DistManUtils.pkgString());
			}

			public InstallImageReader getImageReader(File image) {
				return new InstallImageReader(image);
			}

			public String generateInstallScript(Collection<String> productIds, Collection<String> languagePackIds,
					String imagePath) {
				throw new UnsupportedOperationException("generateInstallScript");
			}

			public void sendInventoryChangeEvent() {
			}
		};
	}
}
