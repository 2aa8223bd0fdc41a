/*
 * Extends a product with language-pack data: the parent product's canonical id, a locale id and a
 * full id.
 */
package com.zallador.plm.sd.repository.units;

import com.zallador.plm.sd.common.StringUtils;

public interface ProductLP extends Product {
	String getParentProductCanonicalID();

	String getLocaleID();

	String getLPFullID();
	
	/**
	 * Returns the text after the last slash of the parent canonical id, so "group/Base" gives
	 * "Base". An id that fails StringUtils.isNotNullAndEmpty, an id without a slash, and an id
	 * ending in a slash all give "".
	 */
	public default String getParentProductName() {
		String lpParent = this.getParentProductCanonicalID();
		String parentProductName = "";
		if (StringUtils.isNotNullAndEmpty(lpParent) && lpParent.contains("/")) {
			if (lpParent.length() >= lpParent.lastIndexOf('/') + 1) {
				parentProductName = lpParent.substring(lpParent.lastIndexOf('/') + 1);
			}
		}
		return parentProductName;
	}
}
