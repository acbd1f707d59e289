package com.bosch.wdw.impl.me.data;

/**
 * Where a server message's wrong-way driver was seen.
 */
public class EvaluationLocation {

	private final Gps gps;

	public EvaluationLocation(Gps gps) {
		this.gps = gps;
	}

	public Gps getGps() {
		return gps;
	}

	@Override
	public String toString() {
		return "EvaluationLocation{gps=" + gps + "}";
	}
}
