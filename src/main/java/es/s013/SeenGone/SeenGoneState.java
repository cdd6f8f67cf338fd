/*
 * Holds process-wide mutable state shared by the view, the renderer and other classes: canvas
 * size, the particle list, and the overlay bitmap with its placement and alpha. init() must run
 * before the particle list is used, because particles stays null until then.
 */
package es.s013.SeenGone;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.Vector;

public class SeenGoneState {
	public static final String tag = "SeenGoneState";	
	
	public static int canvasWidth, canvasHeight;
	public static int halfCanvasWidth, halfCanvasHeight;
	public static Vector<Particle> particles;
	public static float overlayAlpha = 0.0f;
	public static Bitmap overlayBitmap;
	public static int overlayX, overlayY; 
	public static int overlayWidth, overlayHeight;
	public static int cursorRadius = 40;
	public static int radiusChange = 0;
	public static int maxRadius = 50;
	public static Boolean userTouchedTheScreen = false;
	
	static void init() {
		Log.d(tag, "State init");
		particles = new Vector<Particle>();
	}
	
	static void updateDerivedValues() {
		halfCanvasWidth = canvasWidth / 2;
		halfCanvasHeight = canvasHeight / 2;
		
	}
	
	static void setOverlayBitmap(Bitmap bitmap) {
		overlayBitmap = bitmap;
		setOverlayBitmapDimensions(bitmap.getWidth(), bitmap.getHeight());
	}

	static void setOverlayBitmapDimensions(int width, int height) {
		overlayWidth = width;
		overlayHeight = height;
		// Gives the centre of an overlay centred on the canvas, using integer division. For a
		// 480-wide canvas and a 300-wide overlay: 150 + 90 = 240.
		overlayX = overlayWidth / 2 + ((canvasWidth  - overlayWidth) / 2);
		overlayY = overlayHeight  / 2 + ((canvasHeight  - overlayHeight) / 2);
	}
	
}
