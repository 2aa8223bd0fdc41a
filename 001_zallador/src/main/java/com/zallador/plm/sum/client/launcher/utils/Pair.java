package com.zallador.plm.sum.client.launcher.utils;

/**
 * Two values returned together, e.g. a status and the result it belongs to.
 */
public class Pair<F, S> {

	/**
	 * Either value may be null. There is no equals or hashCode, so pairs compare by identity.
	 */
	private final F first;
	private final S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	public F getFirst() {
		return first;
	}

	public S getSecond() {
		return second;
	}
}
