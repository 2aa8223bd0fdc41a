/*
 * Holds one p2 requirement as plain fields: namespace, name, version range, minimum and maximum
 * cardinality, greedy, multi and optional flags, an optional description and a filter string. The
 * constructors set every field except the filter text, which only setFilter writes. The getters
 * return the stored values unchanged.
 */
package com.zallador.plm.sd.repository.internal.data;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.metadata.expression.IMatchExpression;

public class Requirement implements IRequirement {

	private String m_strNamespace;
	private String m_strName;
	private String m_strDescription;
	private VersionRange m_objVersionRange;
	/**
	 * Cardinality bounds are stored exactly as given and read back through getMin and getMax.
	 */
	private int m_iMinCard;
	private int m_iMaxCard;
	private boolean m_booGreedy;
	@SuppressWarnings("unused")
	private boolean m_booOptional;
	@SuppressWarnings("unused")
	private boolean m_booMulti;
	private String m_strFilterText;

	/**
	 * Delegates to the seven-argument constructor and then adds the description; the other two
	 * constructors leave it null.
	 */
	public Requirement(String namespace, String name,
					   VersionRange range, IMatchExpression<IInstallableUnit> filter,
					   int minCard, int maxCard, boolean greedy,
					   String strDesc) {
		this(namespace, name, range, filter, minCard, maxCard, greedy);
		m_strDescription = strDesc;
	}

	public Requirement(String namespace, String name, VersionRange range,
					   IMatchExpression<IInstallableUnit> filter, int minCard, int maxCard, boolean greedy) {
		m_strNamespace = namespace;
		m_strName = name;
		m_objVersionRange = range;
		m_iMinCard = minCard;
		m_iMaxCard = maxCard;
		m_booGreedy = greedy;
	}

	
	/**
	 * Delegates for the shared fields and then records multi and optional; through the other two
	 * constructors both stay false.
	 */
	public Requirement(String namespace, String name, VersionRange range,
					   IMatchExpression<IInstallableUnit> filter, int minCard, int maxCard, boolean multi, boolean optional, boolean greedy) {
		this(namespace, name, range, filter, minCard, maxCard, greedy);
		this.m_booMulti = multi;
		this.m_booOptional = optional;
	}

	public boolean isMulti() {
		return m_booMulti;
	}

	public boolean isOptional() {
		return m_booOptional;
	}

	public VersionRange getVersionRange() {
		return m_objVersionRange;
	}

	public String getName() {
		return m_strName;
	}

	public String getNamespace() {
		return m_strNamespace;
	}

	public String getDescription() {
		return m_strDescription;
	}

	// FIXME parse filter and return parser object
	public IMatchExpression<IInstallableUnit> getFilter() {
		return null;
	}

	public IMatchExpression<IInstallableUnit> getMatches() {
		return null;
	}

	public int getMax() {
		return m_iMaxCard;
	}

	public int getMin() {
		return m_iMinCard;
	}

	public boolean isGreedy() {
		return m_booGreedy;
	}

	// FIXME implement matching
	public boolean isMatch(IInstallableUnit iu) {
		return false;
	}

	/**
	 * Returns the same range object as getVersionRange.
	 */
	public VersionRange getRange() {
		return m_objVersionRange;
	}

	/**
	 * The filter text lives only here and in getFilterAsString; it stays null until this setter
	 * runs.
	 */
	public void setFilter(String strFilter) {
		m_strFilterText = strFilter;
	}

	public String getFilterAsString() {
		return m_strFilterText;
	}

	/**
	 * Joins namespace, name and range with single spaces; string concatenation prints a null part
	 * as null.
	 */
	public String toString() {
		return m_strNamespace + " " + m_strName + " " + m_objVersionRange;
	}

}
