/*
 * Checks that each bubble meets the next one around the closed polygon, writing each meeting point
 * into the following vertex; false at the first miss.
 */
package app.elastic;

import app.curve.PointSequence;

import intersect.Intersections;

import bubble.Bubble;

public class BubbleConnectivity {

	public static boolean isConnected(Bubble[] bubbles, PointSequence newPoly) {
		for (int i = 0; i < newPoly.size(); ++i) {
			int i2 = (i + 1) % newPoly.size();
			if (Intersections.intersect(bubbles[i], bubbles[i2], newPoly.getPoint(i2)) == null) {
				return false;
			}
		}
		return true;
	}
}
