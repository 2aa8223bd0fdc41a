package com.zallador.plm.sd.common;

import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Utility class for Streams
 */
public final class StreamUtils {

	private StreamUtils() {
		// utility class
	}

	/**
	 * predicate for filter, given a set of installation platforms
	 * 
	 * @param installationPlatforms
	 * @return predicate matching non-empty strings that contain '-platform-' for any of the given platforms
	 */
	public static Predicate<String> getChildrenMatchingPlatforms(final Set<String> installationPlatforms) {
		return p -> {
			for(String s : installationPlatforms)
				if(!p.isEmpty() && p.contains('-'+s+'-'))
					return true;
			return false;
		};
	}

	/**
	 * predicate for a filter, given a set of installation features (products)
	 * 
	 * @param features
	 * @return predicate matching keys whose first segment after "comps/" is one of the features
	 */
	public static Predicate<String> getMatchingChildrenProperties(final Set<String> features) {
		return k->{
			// Every occurrence of "comps/" is removed, not only a leading one; for example
			// "comps/foo/bar" becomes "foo/bar" and then "foo".
			String nk = k.replace("comps/", "");
			int index = nk.indexOf('/');
			// A key without '/' is compared whole, e.g. "comps/foo" is compared as "foo".
			if(index != -1 && !nk.isEmpty()){
				nk = nk.substring(0, index);
			}
			return features.contains(nk);
		};
	}

	/**
	 * predicate for a filter, that finds "comps/" properties not yet present in the given properties
	 * 
	 * @param properties
	 * @return predicate used to match not existing properties
	 */
	public static Predicate<String> getMergeMatchingChildrenProperties(final Map<String, String> properties) {
		return p -> {
			// Only "comps/" keys qualify, and only when they are not already in the given
			// properties, so existing entries are never overwritten.
			if(p.startsWith("comps/")) {
				if(!properties.containsKey(p))
					return true;
			}
			return false;
		};
	}

	/**
	 * Mapping function that appends '.prop.iu' if not already appended to a string
	 * 
	 * @return Function used to suffix '.prop.iu'
	 */
	public static Function<String, String> mapToProductId() {
		// Idempotent: "a" becomes "a.prop.iu", and "a.prop.iu" stays unchanged.
		Function<String, String> f = e-> e.endsWith(".prop.iu") ? e : e + ".prop.iu";
		return f;
	}

	/**
	 * 
	 * @param delimeter
	 * @return BiConsumer instance that joins the elements
	 */
	public static BiConsumer<StringBuilder, String> joinWith(final String delimeter) {
		return (m, e) -> {
			// Uses the builder being empty to detect the first element, so an empty first element
			// causes the next one to be added without a delimiter.
			if (m.length() != 0)
				m.append(delimeter);
			m.append(e);
		};
	}
}
