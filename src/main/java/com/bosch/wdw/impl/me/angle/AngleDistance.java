package com.bosch.wdw.impl.me.angle;

public final class AngleDistance {
	
	// Smallest difference between two angles in whole degrees (0..180)
	public static int angleDifference(final double angle1,final double angle2) {
		int angle = (int) Math.abs(angle2-angle1) % 360;
		if (angle > 180) {
			angle = 360 - angle;
		}
		return angle;
	}


}
