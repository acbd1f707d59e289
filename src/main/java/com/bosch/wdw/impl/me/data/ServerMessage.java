package com.bosch.wdw.impl.me.data;

/**
 * A server message about a wrong-way driver: the drive it concerns, its evaluation parameters and the
 * driver's position.
 */
public class ServerMessage {

	private Data data;
	private Meta meta;
	private EvaluationLocation evaluationLocation;

	public Data getData() {
		return data;
	}
	public void setData(Data data) {
		this.data = data;
	}
	public Meta getMeta() {
		return meta;
	}
	public void setMeta(Meta meta) {
		this.meta = meta;
	}
	public EvaluationLocation getEvaluationLocation() {
		return evaluationLocation;
	}
	public void setEvaluationLocation(EvaluationLocation evaluationLocation) {
		this.evaluationLocation = evaluationLocation;
	}

	@Override
	public String toString() {
		return "ServerMessage{data=" + data + ", meta=" + meta + ", location=" + evaluationLocation + "}";
	}
}
