package com.zallador.plm.sum.client.launcher.utils;

import java.util.Arrays;
import java.util.Optional;

public enum ProductionServers {

	PROD_REPO_SERVER("prod-repo.example"),
	/**
	 * Same host as PROD_REPO_SERVER, so a domain matching one also matches the other.
	 */
	EMERGENCY_REPO_SERVER("prod-repo.example"),
	SDC31("mirror31.internal.example"),
	SDC32("mirror32.internal.example"),
	SDC33("mirror33.internal.example"),
	SDC34("mirror34.internal.example");

	private final String server;
	
	private ProductionServers(String server) {
		this.server = server;
	}

	@Override
	public String toString() {
		return this.server;
	}
	
	/**
	 * Defines constants for the repository IDs
	 */
	public final class RepositoryID {
		
		/**
		 * These constants repeat the enum hosts as compile-time strings. Keep both lists in step.
		 */
		public static final String PROD_REPO_SERVER = "prod-repo.example";
		
		public static final String SDC31 = "mirror31.internal.example";
		
		public static final String SDC32 = "mirror32.internal.example";
		
		public static final String SDC33 = "mirror33.internal.example";
		
		public static final String SDC34 = "mirror34.internal.example";
		
		private RepositoryID() {
			throw new IllegalStateException("Utility class");
		}
	}
	
	/**
	 * Determines whether domain is one of published servers
	 * 
	 * @param server domain to be searched for
	 * @return domain contains one of published servers
	 */
	public static boolean isProductionServerDomain(final String server) {
		Optional<ProductionServers> isProductionOptional = Arrays.stream(ProductionServers.values())
					.filter(e -> server.contains(e.toString()))
					.findFirst();
			
		return isProductionOptional.isPresent();
	}
	
}
