/*
 * Draws one frame of an OpenGL ES 1.x scene: an optional overlay bitmap and then one textured quad
 * per particle, all read from the static fields of SeenGoneState. onSurfaceCreated builds a shared
 * unit-quad geometry, loads the particle texture and uploads the overlay bitmap. onSurfaceChanged
 * sets up a pixel-space orthographic view once per surface. onDrawFrame places every quad by
 * translating it to a centre point and scaling it to a size. Overlay and particle alphas are
 * complementary, so raising overlayAlpha fades the particles out; the particle list is read while
 * holding its own lock.
 */
package es.s013.SeenGone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class SeenGoneRenderer implements GLSurfaceView.Renderer{
	private static final String tag = "SeenGoneRenderer";

	protected SeenGoneView mParentView;
	protected Context mContext;
	protected Particle cursor;
	
	private long mFPSCurrent;
	private long mLastMillis = 0;
	private long mFPSMillisCounter = 0;
	private long mFPSCounter = 0;
	
	private int mOverlayTextureId;
	private FloatBuffer	mOverlayTexCoordBuffer;
	private FloatBuffer	mQuadVerticesBuffer;
	private ShortBuffer mQuadIndicesBuffer;
	private FloatBuffer mQuadTexCoordBuffer;
	private int mQuadGLTextureId;
	GL10 mGlContext;

	Boolean mSurfaceChanged;
	
	public SeenGoneRenderer(SeenGoneView parentView, Context context) {
		mParentView = parentView;
		mContext = context;
		cursor = new Particle();
		cursor.radius=10;
		cursor.x=0 ;
		cursor.y=0 ;
	}

	/**
	 * Builds a 1x1 quad centred on the origin, so a translate to a centre point followed by a
	 * scale to a size places it anywhere. The indices 0,1,2 and 2,3,0 form two triangles. Buffers
	 * are direct and in native byte order so GL can read them, and each is rewound after put(),
	 * because GL reads from the current position.
	 */
	private void initQuad (GL10 gl) {
        // vertices
        float itemQuadCoords[] = { 
                        -0.5f, -0.5f, 0, // v0 bottom left
                         0.5f, -0.5f, 0, // v1 bottom right
                         0.5f,  0.5f, 0, // v2 top right
                        -0.5f,  0.5f, 0, // v3 top left
                       };
        short itemQuadIndices[] = new short[] { 0, 1, 2, 2, 3, 0 };
        float itemQuadTextureCoordinates[] = { 
                        0.0f, 0.0f, // v0 bottom left 
                        1.0f, 0.0f, // v1 bottom right
                        1.0f, 1.0f, // v2 top right
                        0.0f, 1.0f  // v3 top left
                       };
		ByteBuffer byteBuf;
		byteBuf = ByteBuffer.allocateDirect(itemQuadCoords.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        mQuadVerticesBuffer = byteBuf.asFloatBuffer();
        mQuadVerticesBuffer.put(itemQuadCoords);
        mQuadVerticesBuffer.position(0);
        byteBuf = ByteBuffer.allocateDirect(itemQuadIndices.length * 2);
        byteBuf.order(ByteOrder.nativeOrder());
        mQuadIndicesBuffer = byteBuf.asShortBuffer();
        mQuadIndicesBuffer.put(itemQuadIndices);
        mQuadIndicesBuffer.position(0);
        byteBuf = ByteBuffer.allocateDirect(itemQuadTextureCoordinates.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        mQuadTexCoordBuffer = byteBuf.asFloatBuffer();
        mQuadTexCoordBuffer.put(itemQuadTextureCoordinates);
        mQuadTexCoordBuffer.position(0);
		mQuadGLTextureId = loadTexture(gl, R.drawable.particle);
	}
	
	/**
	 * Returns a new GL texture name holding the decoded resource, or -1 when gl is null. Filtering
	 * is nearest when minifying and linear when magnifying.
	 */
	protected int loadTexture (GL10 gl, int resourceId) {
		int[]	textures;
		int		textureIndex;
		
		textures = new int[1];
		textureIndex = -1;
		if (gl != null) {
			gl.glGenTextures(1, textures, 0);
			textureIndex = textures[0];
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIndex);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			InputStream inputStream = mContext.getResources().openRawResource(resourceId);
			Bitmap bitmap = null;
			try {
				BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		    	// Decodes at 8 bits per channel so the particle's alpha edges are kept.
		    	bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
				bitmap = BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
			} finally {
				// The stream is closed even if decoding throws, and close errors are ignored.
				try {
					inputStream.close();
				} catch(IOException e) {
				}
				
			}
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			// Crop rectangle, flipped vertically
			int[] cropWorkspace = { 0, bitmap.getHeight(), bitmap.getWidth(), -bitmap.getHeight() };
			// The pixels are already copied into GL by texImage2D, so the Java bitmap can be freed
			// here.
			bitmap.recycle();
			((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropWorkspace, 0);
			// Reads and discards any pending GL error so it is not reported by a later check.
			gl.glGetError();
		}
		return textureIndex;
	}
	
	 /**
	  * Smallest power of two that is at least number, found by doubling from 1: 300 gives 512, 256
	  * gives 256, and 0 or a negative value gives 1.
	  */
	 protected int nextPOT(int number) {
		// Calculates the next power of two for a number
		int start=1;
		while (start<number) {
			start *=2;
		}
		return start;
	} 

	/**
	 * Replaces the overlay texture, deleting the old one when its id is positive. A bitmap that is
	 * not a power of two in each dimension is first padded into a larger ARGB_4444 bitmap, and the
	 * texture coordinates are cut to the filled region. For example 300x200 pads to 512x256,
	 * giving xRatio 300/512 ≈ 0.586 and yRatio 200/256 = 0.78125. When gl is null the stored id
	 * becomes -1.
	 */
	public void setOverlayBitmap(GL10 gl, Bitmap bitmap) {
		int[] textures;
		int textureIndex;
		
		textures = new int[1];
		textureIndex = -1;
		if (gl != null) {
			// First we erase the previous texture
			if (mOverlayTextureId > 0) {
				int[] texturesToDelete = new int[1];
				texturesToDelete[0] = mOverlayTextureId;
				gl.glDeleteTextures(1, texturesToDelete, 0);
			}
			
			int bw = bitmap.getWidth();
			int bh = bitmap.getHeight();
			int potw = nextPOT(bw);
			int poth = nextPOT(bh);
			if (bw != potw || bh != poth) {
				// Pad the bitmap to power-of-two dimensions
				Bitmap potBitmap = Bitmap.createBitmap(potw, poth, Bitmap.Config.ARGB_4444);
			    Canvas potCanvas = new Canvas(potBitmap);
			    potCanvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
			    bitmap = potBitmap;
			}
			float xRatio = (float)bw / potw;
			float yRatio = (float)bh / poth;

			// Texture buffers
			float[] overlayTextureCoordinates = { 0,      0, // v0 - top-left
														xRatio,      0, // v1 - top-right 
														xRatio, yRatio, // v2 - bottom-right
														0, yRatio // v3 - bottom-left 
								       		};
			
			ByteBuffer byteBuf = ByteBuffer.allocateDirect(overlayTextureCoordinates.length * 4);
			byteBuf.order(ByteOrder.nativeOrder());
			mOverlayTexCoordBuffer = byteBuf.asFloatBuffer();
			mOverlayTexCoordBuffer.put(overlayTextureCoordinates);
			mOverlayTexCoordBuffer.position(0);
			
			gl.glGenTextures(1, textures, 0);
			textureIndex = textures[0];
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIndex);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			gl.glGetError();
			// Crop rectangle, flipped vertically
			int[] cropWorkspace = new int[] { 0, bitmap.getHeight(), bitmap.getWidth(), -bitmap.getHeight() };
			((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropWorkspace, 0);
			
			gl.glGetError();
			// Shows the new overlay fully opaque, which onDrawFrame turns into particle alpha 0.
			SeenGoneState.overlayAlpha = 1.0f;
		}
		mOverlayTextureId = textureIndex;
	}
	
	/**
	 * Fractions are truncated toward zero by the int cast, so 12.9 becomes 12.
	 */
	public void setCursorPosition(float x, float y) {
		cursor.x = (int)x;
		cursor.y = (int)y;
	}
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glShadeModel(GL10.GL_FLAT);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDisable(GL10.GL_DITHER);
		gl.glDisable(GL10.GL_LIGHTING);

		mGlContext = gl;
		initQuad(gl);
		setOverlayBitmap(gl, SeenGoneState.overlayBitmap);
		
		mSurfaceChanged = false;
	}

	/**
	 * The w and h arguments are ignored; the canvas size comes from SeenGoneState. The flag is
	 * reset by onSurfaceCreated, so the viewport and projection are applied only once per created
	 * surface.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		if (!mSurfaceChanged) {
			mSurfaceChanged = true;
			
			gl.glViewport(0, 0, SeenGoneState.canvasWidth, SeenGoneState.canvasHeight);
			// Top is 0 and bottom is canvasHeight, so y grows downward as in screen pixels and one
			// unit equals one pixel.
			gl.glOrthof(0.0f, SeenGoneState.canvasWidth, SeenGoneState.canvasHeight, 0.0f, 0.0f, 1.0f);
		}
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {
		
		float particlesAlpha;
		
		reportFPS();
		gl.glClearColor(0, 0, 0, 0);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
       	gl.glEnable(GL10.GL_BLEND);

		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mQuadVerticesBuffer);

		gl.glEnable(GL10.GL_TEXTURE_2D);
		
		// The two alphas cross-fade: with overlayAlpha 0.25 the overlay is drawn at 0.25 and every
		// particle at 0.75. With no overlay the particles stay at 1.
		particlesAlpha = 1.0f;
		if (SeenGoneState.overlayAlpha > 0.0f) {
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mOverlayTexCoordBuffer);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mOverlayTextureId);
			gl.glColor4f(1.0f, 1.0f, 1.0f, SeenGoneState.overlayAlpha);
			gl.glPushMatrix();
			// overlayX and overlayY are the overlay's centre, because the quad is centred on the
			// origin.
			gl.glTranslatef(SeenGoneState.overlayX, SeenGoneState.overlayY, 0.0f);
			gl.glScalef(SeenGoneState.overlayWidth, SeenGoneState.overlayHeight, 1.0f);
			gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, mQuadIndicesBuffer);
			gl.glPopMatrix();
			particlesAlpha = 1.0f-SeenGoneState.overlayAlpha;
		}
			
        // The blend function, particle texture and texture coordinates stay set for every particle
        // in the loop.
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, mQuadGLTextureId);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mQuadTexCoordBuffer);
		// Locking the shared Vector keeps the size read and each get() consistent against other
		// threads that hold the same lock.
		synchronized (SeenGoneState.particles) {
			int particlesSize = SeenGoneState.particles.size();
			for (int i=0;i<particlesSize;i++) {
				Particle p = SeenGoneState.particles.get(i);
				gl.glColor4f(p.colorR, p.colorG, p.colorB, particlesAlpha);
				gl.glPushMatrix();
				gl.glTranslatef(p.x, p.y, 0);
				// The quad's side is the diameter, so radius 10 draws a 20x20 pixel square centred
				// on (x, y).
				float pScale = p.radius * 2;
				gl.glScalef(pScale, pScale, 1.0f);
				gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, mQuadIndicesBuffer);
				gl.glPopMatrix();
			}
		}

		// Turns the client arrays, texturing and blending off again, so each frame starts from the
		// same GL state.
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisable(GL10.GL_BLEND);

	}
	
	/**
	 * Averages frames over windows of at least 3000 ms: 180 frames in one window gives 60. On the
	 * first call mLastMillis is 0, so the gap is huge and the first window closes after one frame
	 * with 1/3 = 0.
	 */
	protected void reportFPS() {
		long currentMillis = System.currentTimeMillis();
		long millisDiff = currentMillis - mLastMillis;
		mLastMillis = currentMillis;
		mFPSMillisCounter += millisDiff;
		mFPSCounter ++;
		if (mFPSMillisCounter >= 3000) {
			mFPSCurrent = mFPSCounter / 3;
			mFPSCounter = 0;
			mFPSMillisCounter = 0;
		}
	}	
	
}
