/*
 * Mutable holder for one GPS fix of a server message, filled through setters. Only position and
 * heading can be read back; altitude, both accuracies and speed are set and appear only in
 * toString.
 */
package com.bosch.wdw.impl.me.data;

/**
 * A GPS fix of a server message: position, accuracy, heading (degrees) and speed.
 */
public class Gps {

	private double latitude;
	private double longitude;
	private int altitude;
	private int horizontalAccuracy;
	private int verticalAccuracy;
	private double heading;
	private double speed;

	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public void setAltitude(int altitude) {
		this.altitude = altitude;
	}
	public void setHorizontalAccuracy(int horizontalAccuracy) {
		this.horizontalAccuracy = horizontalAccuracy;
	}
	public void setVerticalAccuracy(int verticalAccuracy) {
		this.verticalAccuracy = verticalAccuracy;
	}
	public double getHeading() {
		return heading;
	}
	public void setHeading(double heading) {
		this.heading = heading;
	}
	public void setSpeed(double speed) {
		this.speed = speed;
	}

	/**
	 * Prints every field, including those without a getter, so a logged message shows the whole
	 * fix.
	 */
	@Override
	public String toString() {
		return "Gps{latitude=" + latitude + ", longitude=" + longitude + ", altitude=" + altitude
				+ ", horizontalAccuracy=" + horizontalAccuracy + ", verticalAccuracy=" + verticalAccuracy
				+ ", heading=" + heading + ", speed=" + speed + "}";
	}
}
