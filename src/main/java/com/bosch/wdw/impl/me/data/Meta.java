/*
 * Mutable holder for four optional integer settings: heading direction, radius, lifetime and
 * heading relevance. Each starts null until its setter runs, and toString prints all four, showing
 * null for unset ones.
 */
package com.bosch.wdw.impl.me.data;

public class Meta {

	/**
	 * Boxed Integer fields keep an unset value as null rather than zero.
	 */
	private Integer headingDirection ;
	private Integer radius;
	private Integer lifetime;
	private Integer headingRelevance;
	
	public Integer getHeadingDirection() {
		return headingDirection;
	}
	public void setHeadingDirection(Integer headingDirection) {
		this.headingDirection = headingDirection;
	}
	public Integer getRadius() {
		return radius;
	}
	public void setRadius(Integer radius) {
		this.radius = radius;
	}
	
	public Integer getLifetime() {
		return lifetime;
	}
	public void setLifetime(Integer lifetime) {
		this.lifetime = lifetime;
	}
	public Integer getHeadingRelevance() {
		return headingRelevance;
	}
	public void setHeadingRelevance(Integer headingRelevance) {
		this.headingRelevance = headingRelevance;
	}
	@Override
	public String toString() {
		return "Meta{headingDirection=" + headingDirection + ", radius="
				+ radius + ", lifetime=" + lifetime + ", headingRelevance="
				+ headingRelevance + "}";
	}
	
	
	
	
}
