/*
 * Collects the figures of one download for installation through a builder and, at build time,
 * turns them into a map of string request parameters plus the repository location. Callers set the
 * builder fields in any order and then call build. Each build call reads the current builder
 * values into a new instance.
 */
package com.zallador.plm.sd.repository.internal;

import java.net.URI;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * What is sent to the repository server after products were downloaded for installation: who
 * installed, when, how many bytes, for which platform and which products (one
 * {@link ProductDetail} line each).
 */
public class InstallProductStatistic {

	private final URI location;
	/**
	 * Insertion order is kept, so the parameters come out as user, startMillis, stopMillis,
	 * downloadBytes, platform, products.
	 */
	private final Map<String, String> parameters = new LinkedHashMap<>();

	private InstallProductStatistic(InstallProductStatisticBuilder builder) {
		this.location = builder.location;
		parameters.put("user", builder.user);
		// Unset long fields become "0", and an unset user or platform is stored as a null value.
		parameters.put("startMillis", Long.toString(builder.startMillis));
		parameters.put("stopMillis", Long.toString(builder.stopMillis));
		parameters.put("downloadBytes", Long.toString(builder.downloadBytes));
		parameters.put("platform", builder.platform);
		// Puts one ProductDetail on each line: two details give "a\nb" and an empty collection
		// gives an empty string. installedProducts must be set before build, or this throws
		// NullPointerException.
		parameters.put("products", builder.installedProducts.stream().map(ProductDetail::toString)
				.collect(Collectors.joining("\n")));
	}

	/**
	 * @return the location of the repository the products came from
	 */
	public URI getLocation() {
		return location;
	}

	/**
	 * @return the request parameters, by name
	 */
	public Map<String, String> getParameters() {
		// Returns the map itself, so changes a caller makes are seen by later calls.
		return parameters;
	}

	public static class InstallProductStatisticBuilder {
		private String user;
		private long startMillis;
		private long stopMillis;
		private long downloadBytes;
		private String platform;
		private Collection<ProductDetail> installedProducts;
		private URI location;

		public InstallProductStatisticBuilder user(String user) {
			this.user = user;
			return this;
		}

		public InstallProductStatisticBuilder startMillis(long startMillis) {
			this.startMillis = startMillis;
			return this;
		}

		public InstallProductStatisticBuilder stopMillis(long stopMillis) {
			this.stopMillis = stopMillis;
			return this;
		}

		public InstallProductStatisticBuilder downloadBytes(long downloadBytes) {
			this.downloadBytes = downloadBytes;
			return this;
		}

		public InstallProductStatisticBuilder platform(String platform) {
			this.platform = platform;
			return this;
		}

		public InstallProductStatisticBuilder installedProducts(Collection<ProductDetail> installedProducts) {
			this.installedProducts = installedProducts;
			return this;
		}

		public InstallProductStatisticBuilder location(URI location) {
			this.location = location;
			return this;
		}

		public InstallProductStatistic build() {
			return new InstallProductStatistic(this);
		}
	}
}
