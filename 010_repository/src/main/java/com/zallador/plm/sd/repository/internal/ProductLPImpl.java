/*
 * Represents a language-pack product. It keeps all product behaviour, equality and hashing of its
 * parent class and marks itself as a language pack. Its locale, parent product id and combined id
 * are read from the unit's "flags" and "parentProductCanonicalId" properties.
 */
package com.zallador.plm.sd.repository.internal;

import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.units.ProductLP;

import java.util.Optional;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class ProductLPImpl extends ProductImpl implements ProductLP
{

	public ProductLPImpl(IInstallableUnit unit, String name, String description, String group,
			ProductRepository srcRepo)
	{
		super(unit, name, description, group, srcRepo);
		isLanguagePack = true;
	}

	@Override
	public int hashCode()
	{
		return super.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		return super.equals(obj);
	}

	@Override
	public String getParentProductCanonicalID() {
		return getProperty("parentProductCanonicalId");
	}

	@Override
	public String getLocaleID(){
		String strFlags = getProperty("flags");
		
		Optional<String> locale = StringUtils.getLocale(strFlags);
		
		// When no locale can be read from the flags, this returns an empty string, so callers
		// never receive null from it.
		return locale.orElse("");
	}

	@Override
	public String getLPFullID() {
		// Joins the locale and the parent id with '$'. Locale "de" with parent "P1" gives "de$P1",
		// and an empty locale gives "$P1".
		return getLocaleID() + '$' + getParentProductCanonicalID();
	}

}
