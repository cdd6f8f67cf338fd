package es.s013.SeenGone;

import android.graphics.Point;

/**
 * Stores pixel information: position in X,Y coordinates inside the screen
 * Bresenham uses integer values for twice its screen position, the variables x2 and y2 store those values
 */
public class Pixel extends Point
{
	/**
	 * Twice the screen coordinates, e.g. a pixel at x=3 stores x2=6, keeping Bresenham steps in
	 * integers.
	 */
	public int x2, y2; // Bresenham
	public int weight; // weight of this pixel: 0 = non-relevant, higher = more
				// relevant
	public int color; // color of the pixel
	/**
	 * On-screen size of this pixel.
	 */
	public int size; // size of the pixel on screen
}
