/*
 * Holds a repository description as plain mutable fields set one by one, and bases identity on
 * name, location and platform only. Properties and the three flags play no part in equals,
 * hashCode or toString.
 */
package com.zallador.plm.sd.repository.internal;

import com.zallador.plm.sd.repository.ProductRepositoryDescriptor;

import java.net.URI;
import java.util.Map;
import java.util.Objects;

/**
 * Descriptor filled through its setters by the repository service, the factory and the
 * repositories themselves. Two descriptors are equal when name, location and platform are equal.
 */
public class ProductRepositoryDescriptorImpl implements ProductRepositoryDescriptor {

	private String name;
	private URI location;
	private String platform;
	private Map<String, String> properties;
	private boolean isRemote;
	private boolean isProduction;
	private boolean isSagRepository;

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public URI getLocation() {
		return location;
	}

	public void setLocation(URI location) {
		this.location = location;
	}

	@Override
	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	@Override
	public Map<String, String> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	public void setRemote(boolean isRemote) {
		this.isRemote = isRemote;
	}

	public void setProduction(boolean isProduction) {
		this.isProduction = isProduction;
	}

	@Override
	public boolean isSagRepository() {
		return isSagRepository;
	}

	public void setSagRepository(boolean isSagRepository) {
		this.isSagRepository = isSagRepository;
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals. Changing any of them while the descriptor sits in
		// a hash-based set or map makes it impossible to find there.
		return Objects.hash(name, location, platform);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Other ProductRepositoryDescriptor implementations are never equal to this one, even when
		// they hold the same values.
		if (!(obj instanceof ProductRepositoryDescriptorImpl)) {
			return false;
		}
		ProductRepositoryDescriptorImpl other = (ProductRepositoryDescriptorImpl) obj;
		// Objects.equals treats two null fields as equal, so two descriptors with all three fields
		// unset are equal.
		return Objects.equals(name, other.name) && Objects.equals(location, other.location)
				&& Objects.equals(platform, other.platform);
	}

	@Override
	public String toString() {
		return "ProductRepositoryDescriptor [name=" + name + ", location=" + location + ", platform=" + platform + "]";
	}
}
