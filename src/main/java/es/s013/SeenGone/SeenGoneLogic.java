/*
 * Turns a picture into a small set of coloured circles and animates them on a worker thread.
 * useBitmap shrinks and rotates the source and scans it for runs of bright pixels of similar
 * brightness. Each run becomes one particle in SeenGoneState.particles, which is kept to at most
 * 15 and binned into an 8 by 12 grid of blocks. Once doStart launches the thread, run calls update
 * about every 16 ms while the state is STATE_RUNNING. Each update fades the overlay and, after a
 * touch, moves the particles under collisions, edge bounces, tilt drift and finger pushes.
 * setCanvasSize must run before useBitmap, and useBitmap and update share the particle list under
 * its own lock.
 */
package es.s013.SeenGone;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.FloatMath;

import java.util.Collections;
import java.util.Vector;

/**
 * Runs as its own thread, so the setters below are called from another thread while update reads
 * the same fields.
 */
public class SeenGoneLogic extends Thread {

    private final static String tag = "SeenGoneLogic";
    /**
     * Loop flag for run; doStop clears it and the loop exits after its current sleep.
     */
    protected Boolean mRunning = true;
    public final static int STATE_PAUSED = 1;
    public final static int STATE_READY = 2;
    public final static int STATE_RUNNING = 3;
    /**
     * Starts paused; run calls update only while this equals STATE_RUNNING.
     */
    private int mState = STATE_PAUSED;
    /**
     * Time of the last update, reset by doStart and doUnpause so a pause is not counted as elapsed
     * fade time.
     */
    private long mLastTime;
    private int mCursorX;
    private int mCursorY;
    private float mCursorSpeedX;
    private float mCursorSpeedY;
    private Boolean mHasStarted = false;
    private final int mNumBlocksH = 8;
    private final int mNumBlocksV = 12;
    private int mBlockWidth;
    private int mBlockHeight;
    /**
     * Previous cursor position, or -1 when there is no movement to push with; update derives the
     * push speed from the gap between it and mCursorX/mCursorY.
     */
    private int mToX;
    private int mToY;
    private final int mMaxCursorRadius = 25;
    protected int mCanvasWidth;
    protected int mCanvasHeight;
    protected Bitmap mSrcBitmap;
    /**
     * Scratch values reused by every sphereTest call instead of allocating arrays each time.
     */
    float sphereTestD = 0;
    float sphereTestS;
    float[] sphereTestC = new float[2];
    float[] sphereTestBmin = new float[2];
    float[] sphereTestBmax = new float[2];

    /**
     * Block offsets to probe around a position, filled by computeBlocks in the order 0, +1..+n,
     * -1..-n.
     */
    private int[] mTestOffsetsX;
    private int[] mTestOffsetsY;
    private Boolean mIsMoving = false;
    private Vector<Particle> mProcessedParticles = new Vector<Particle>();
    /**
     * Outer vector is one column per horizontal block (mNumBlocksH), inner vector one block per
     * row (mNumBlocksV).
     */
    private Vector<Vector<Block>> blocks = new Vector<Vector<Block>>();
    /**
     * Blocks under the finger, filled by updateCoveredBlocks without duplicates.
     */
    private Vector<Block> mCoveredBlocks = new Vector<Block>();

    /**
     * Tilt drift subtracted from every particle's speed on each tick.
     */
    private float mSpeedX = 0;
    private float mSpeedY = 0;
    
	/**
	 * Integer division: a 480-pixel width gives 60-pixel blocks, and any remainder pixels on the
	 * right or bottom fall outside the grid. The block sizes are divisors in computeBlocks and
	 * updateParticleBlocks, so this must run first with a canvas of at least 8 by 12 pixels.
	 */
	public void setCanvasSize(int width, int height){
		mCanvasWidth = width;
		mCanvasHeight = height;

		mBlockWidth = mCanvasWidth / mNumBlocksH;
		mBlockHeight = mCanvasHeight / mNumBlocksV;
	}
	
	/*
	 * Sets the drift speed of the particles
	 * from the device's pitch and roll.
	 */
	public void setOrientation(float pitch, float roll){
		
		// Roll drives horizontal drift and pitch vertical; a roll of 10 subtracts 0.09 from each
		// particle's speedX per tick.
		mSpeedX = 0.009f * roll;
		mSpeedY = 0.009f * pitch;
		
	}
	
	public void startMovement(){
		// Clears the previous position so nothing is pushed until setCursorPosition records an
		// actual move.
		mToX = -1;
		mToY = -1;
		mIsMoving = true;
	}
	
	public void stopMovement(){
		mIsMoving = false;
	}
	
	public void setCursorPosition(int x, int y){
		
		// Squared distance from the last position; any move of one pixel or more records the old
		// position as the push origin, and an unchanged position clears it so pushing stops.
		int d = (mCursorX - x) * (mCursorX - x) + (mCursorY - y) * (mCursorY - y); 
		
		if (d >= 1){
			mToX = mCursorX;
			mToY = mCursorY;
		} else {
			mToX = -1;
			mToY = -1;
		}
		mCursorX = x;
		mCursorY = y;

		//Touched the screen
		SeenGoneState.userTouchedTheScreen = true;
	}
	
	public void setState(int state){
		mState = state;
	}

    /**
     * Smallest power of two not below number, found by doubling from 1; 100 gives 128 and anything
     * up to 1 gives 1.
     */
    protected int nextPOT(int number){
        int i=1;
        while (i < number){
            i*=2;
        }
        return i;
    }
	
	/**
	 * Rebuilds every particle from a picture while holding the particle list's lock, so update
	 * never walks a half-built list.
	 */
	public void useBitmap(Bitmap source){
		
		//We prefer to work with a smaller bitmap that we will
		//blow over all the screen. So we will scale it down, so
		//'pixels' are scaled up by "pixelSize"
		
		int pixelSize = 33;
		
		
		// Size of the reduced sampling bitmap; a 480-pixel canvas allows 480 / 33 = 14 source
		// columns.
		int maxW = mCanvasWidth / pixelSize;
        int maxH = mCanvasHeight / pixelSize;
		
		int w, h;
		
		// Particles stay still after a new picture until the next touch.
		SeenGoneState.userTouchedTheScreen = false;
		
		synchronized(SeenGoneState.particles){
		
			//We create a new bitmap from the original source, we do NOT
			//work with "source" directly
			Bitmap tempb = Bitmap.createBitmap(source);
			w = tempb.getWidth();
			h = tempb.getHeight();
			
			//Picture is horizontal, let's transform it into vertical
			if (w > h){
				
				// A landscape picture is rotated a quarter turn so it fills the portrait canvas.
				Matrix mtx = new Matrix();
				mtx.postRotate(90);
				tempb = Bitmap.createBitmap(tempb, 0, 0, w, h, mtx, false); 
				
				w = tempb.getWidth();
				h = tempb.getHeight();
			}
			
			//If picture is bigger than max dimensions we scale it down
			if ((w > maxW)||(h > maxH)){
				
				// Fits inside maxW by maxH keeping the ratio: 100 by 200 into 14 by 21 first gives
				// 14 by 28, which is too tall, so it becomes (100 * 21) / 200 = 10 by 21.
				int scaledW = maxW;
	        	int scaledH = (h * maxW) / w;
	        	
	        	if (scaledH > maxH){
	        	    scaledH = maxH;
	        	    scaledW = (w * maxH) / h;
	        	}
	
				mSrcBitmap = Bitmap.createScaledBitmap(tempb, scaledW, scaledH, false);
				
			} else {
				mSrcBitmap = tempb;
			}
			
			//This is the final bitmap that we draw on the
			//screen. We scale up the picture so each 
			//"pixel" will be the same size as in the
			//canvas
			SeenGoneState.setOverlayBitmap(tempb);
			

			
			//The overlay keeps its aspect ratio. The max
			//dimensions are the same as the canvas itself
			int scaleW = SeenGoneState.canvasWidth;
			// Here w and h are still the full rotated picture's size; 600 by 1200 on a 480 by 800
			// canvas gives scaleH 960, which is too tall, so the overlay becomes 400 by 800.
			int scaleH = (SeenGoneState.canvasWidth * h) / w;
			
			//If after scaling width, height is still bigger
			//than the slot, then scale height instead
			if (scaleH > SeenGoneState.canvasHeight){
				scaleH = SeenGoneState.canvasHeight;
				scaleW = (SeenGoneState.canvasHeight * w) / h;
			}
			
			
			SeenGoneState.setOverlayBitmapDimensions(scaleW, scaleH);
	
			
			// From here on w and h are the reduced bitmap's size, the grid the scan works on.
			w = mSrcBitmap.getWidth();
			h = mSrcBitmap.getHeight();
	        	
	        	int i, j, k, fx, fy;
	        	int partSize;
	        	long partColor;
	        	int sumX, sumY;
	        	Particle p;
	        	int c = 0, r, b, g, bright = 0, cbright;
	        	Boolean continueTest = true;
	        	Vector<Particle> aParticles = new Vector<Particle>();
	
	    		int removeIndex = 0;
	    		// Upper bound on particles kept after each pass.
	    		int particleNum = 15;

	        	// Offsets that centre the overlay on the canvas, e.g. (480 - 400) / 2 = 40.
	        	int addedX = (mCanvasWidth - scaleW) / 2;
	        	int addedY = (mCanvasHeight - scaleH) / 2;
	        	
	        	SeenGoneState.particles.clear();
	        	
	        	//Working copy, sampled pixels are cleared on it
	        	Bitmap bitmap = mSrcBitmap.copy(Bitmap.Config.ARGB_8888, true);
	        	
	        	// A pixel seeds a run only if red, green and blue each exceed this value.
	        	int threshold = 50;
	        	
	        	// Each pass finds one seed, consumes a run starting at it and adds one particle;
	        	// consumed pixels become transparent with zero channels, so they can't seed again
	        	// and the loop ends once no seed is left.
	        	while(continueTest){
	        		fx = -1;
	        		fy = -1;
	        	
	            	// Seeds are searched column by column; the inner break plus the fx < 0 test
	            	// stops both loops at the leftmost, then topmost, match.
	            	for (i=0; i<w && fx < 0; i++){
	            		for (j=0; j<h; j++){
	
	                        c = bitmap.getPixel(i, j);
	                        
	                        r = Color.red(c);
	                        g = Color.green(c);
	                        b = Color.blue(c);
	                        
	                        // Set before the threshold test, so after the break this holds the
	                        // seed's brightness, the reference for the whole run.
	                        bright = r + g + b;
	                        
	                        if ((r > threshold)&&(g > threshold)&&(b > threshold)){
	                        	fx = i;
	                        	fy = j;
	                        	break;
	                        }
	            		}
	            	}
	            	
	            	if ((fx > -1) && (fy > -1)){
		            	
		            	aParticles.clear();
		            	
		            	//Collect the following pixels while their brightness
		            	//stays close to the first one
		            	do{
	            			p = new Particle();
	            			
	            			p.moveTo(fx, fy);
	                    	// Every pixel in the run takes the seed colour c; nc below is read
	                    	// only for its brightness.
	                    	p.setColor(c);
	                    	
	                    	aParticles.add(p);
	                    	
	                    	bitmap.setPixel(fx, fy, Color.TRANSPARENT);
		            		
		            		// The run walks row by row, wrapping to the next row at the right
		            		// edge, unlike the column-wise seed search.
		            		fx +=1;
		            		if (fx >= w){
		            			fx = 0;
		            			fy += 1;
		            			if (fy >= h){
		            				// The end of the bitmap ends the run.
		            				break;
		            			}
		            		}
		            		
		                    int nc = bitmap.getPixel(fx, fy);
		                    
		                    r = Color.red(nc);
		                    g = Color.green(nc);
		                    b = Color.blue(nc);
		                    
		                    cbright = r + g + b;
		            	}while (Math.abs(bright - cbright) <= 50);
		            	
		            	if (aParticles.size() > 0){
		            		
	    					sumX = 0;
	    					sumY = 0;
	    					partColor = 0;
	    					
	    					partSize = aParticles.size();
	
	    					for(k = 0; k < partSize; k++){
	    						
	    						p = aParticles.get(k);
	    						
	    						sumX += p.x;
	    						sumY += p.y;
	    						partColor += p.color;
	    					}
		    				
		    				Particle meanParticle = new Particle();
		    				// Run centroid mapped onto the fitted overlay: a mean source column of
		    				// 2.5 of 9 with scaleW 313 and addedX 3 gives x = 3 + 86.9, truncated
		    				// to 89.
		    				meanParticle.moveTo((int) (addedX + scaleW * ((float) sumX / partSize) / w),
		    						(int) (addedY + scaleH * ((float) sumY / partSize) / h));
		    					// Packed ARGB ints are summed and divided, so this is not a
		    					// per-channel mean; the long sum does not overflow.
		    					meanParticle.setColor((int) (partColor/partSize));
		    					
		    					// Ten pixels of radius per pixel in the run, so a four-pixel run
		    					// gives 40 unless capped by maxRadius.
		    					meanParticle.radius = partSize * 10;
		    					if (meanParticle.radius > SeenGoneState.maxRadius)
		    					{
			    					meanParticle.radius = SeenGoneState.maxRadius; 
		    					}
		    				SeenGoneState.particles.add(meanParticle);
		            	}
	            	}
	
	
	            	// Random particles are dropped until 15 remain, so a later pass can evict runs
	            	// found earlier and the kept set is a random sample.
	            	if (SeenGoneState.particles.size() > particleNum ){
	            		
	            		k = SeenGoneState.particles.size();
	            		
	            		do {
	            			
	            			removeIndex = (int) (Math.random() * k);
	            			
	                    	SeenGoneState.particles.remove(removeIndex);
	                    	k = SeenGoneState.particles.size();
	                    	
	            		}while (k > particleNum);
	                    
	            	}
	
	            	// Sorted by ParticleSortByRadius, then reversed to invert that order.
	            	Collections.sort(SeenGoneState.particles, new ParticleSortByRadius());
	            	Collections.reverse(SeenGoneState.particles);
	
	            	
	            	// fx stays -1 only when no seed was found; after a run it has moved past the
	            	// seed.
	            	if ((fx == -1) && (fy == -1)){
	            		continueTest = false;
	            	}
	        	}
	    		
    			// The grid is rebuilt for the current canvas size before the new particles are
    			// binned into it.
    			computeBlocks();
    			
    			updateParticlesAndBlocks();
				
				System.gc();
		}
	}
	
	/**
	 * Rebuilds the 8 by 12 block grid from the current block size, then sizes the neighbour
	 * offsets from SeenGoneState.maxRadius.
	 */
	public void computeBlocks(){
		
		int bi, bj, bs;
		
		bs = blocks.size();
		
		for (bi = 0; bi < bs; bi++){
			
			// Empties each old column before dropping it.
			blocks.get(bi).clear();
		}
		
		blocks.clear();
		
		
		for (bi = 0; bi < mNumBlocksH; bi++){
			
			Vector<Block> hblocks = new Vector<Block>();
			
			for (bj = 0; bj < mNumBlocksV; bj++){
				
				Block b = new Block();
				
				// Blocks tile from the top-left corner with no gaps, so neighbouring blocks share
				// an edge.
				b.x1 = bi * mBlockWidth;
				b.x2 = b.x1 + mBlockWidth;
				b.y1 = bj * mBlockHeight;
				b.y2 = b.y1 + mBlockHeight;
				
				hblocks.add(b);
			}
			
			blocks.add(hblocks);
		}

		bi = blocks.size();
		
		for (int i = 0; i < bi; i++){
			
			Vector<Block> hblocks = blocks.get(i);
			
			int hs = hblocks.size();
			
			for (int j = 0; j < hs; j++){
				
				Block b = hblocks.get(j);
				
				b.reset();
			}
		}
		
		
		// Neighbour offsets reach far enough that any block within 50 pixels gets tested; for
		// example, a 60-pixel block width gives testW = 1 and a 40-pixel one testW = 2.
		float deltaRadius = SeenGoneState.maxRadius;	//Using the max particle's radius, check every block that could intersect that radius
		
		//Test every block up to the max allowed delta
		int testW, testH;
		
		testW = (int) Math.ceil(deltaRadius / mBlockWidth);
		testH = (int) Math.ceil(deltaRadius / mBlockHeight);

		// With testW 2 this holds {0, 1, 2, -1, -2}.
		mTestOffsetsX = new int[testW * 2 + 1];
		mTestOffsetsX[0] = 0;
		
		for (int i = 0; i < testW; i++){
			
			mTestOffsetsX[i + 1] = i + 1;
			mTestOffsetsX[i + 1 + testW] = -(i + 1);
		}
		
		mTestOffsetsY = new int[testH * 2 + 1];
		mTestOffsetsY[0] = 0;
		
		for (int i = 0; i < testH; i++){
			
			mTestOffsetsY[i + 1] = i + 1;
			mTestOffsetsY[i + 1 + testH] = -(i + 1);
		}
		
		
	}
	
	
	/**
	 * Clears every block, then re-bins each particle by its current position.
	 */
	protected void updateParticlesAndBlocks(){

		int particlesCount;
		
		//Reset blocks
		int bls = blocks.size();
		
		for (int i = 0; i < bls; i++){
			
			Vector<Block> hblocks = blocks.get(i);
			
			int hs = hblocks.size();
			
			for (int j = 0; j < hs; j++){
				
				Block b = hblocks.get(j);
				
				b.reset();
			}
		}
		
		
		particlesCount = SeenGoneState.particles.size();

		Vector<Particle> p = SeenGoneState.particles;
		
		int i;
		
		for (i = 0; i < particlesCount; i++){
			
			Particle aParticle = p.elementAt(i);

   			updateParticleBlocks(aParticle);
		}
		
		
	}
	
	/**
	 * Adds the particle to each block its centre lies in or its circle touches, probing only the
	 * offset range around the particle's own block.
	 */
	protected void updateParticleBlocks(Particle p){
		
		// Drops earlier memberships so a moved particle is not left in stale blocks.
		p.removeFromParents();
		
		//Convert particle position to block scale
		int px = (int) (p.x / mBlockWidth);
		int py = (int) (p.y / mBlockHeight);

		int lengthTestOffsetsX = mTestOffsetsX.length;
		int lengthTestOffsetsY = mTestOffsetsY.length;
		
		//We then test the allowed range where the particle
		//could possibly be
		for (int pxi = 0; pxi < lengthTestOffsetsX; pxi++){
			
			int pxp = px + mTestOffsetsX[pxi];
			
			// Offsets were sized from maxRadius, so for radii up to that value every block the
			// circle can overlap lies within this range.
			if ((pxp >= 0)&&(pxp < mNumBlocksH)){
				
				Vector<Block> column = blocks.get(pxp);
				
				for (int pyi = 0; pyi < lengthTestOffsetsY; pyi++){
					
					int pyp = py + mTestOffsetsY[pyi];
					
					if ((pyp >= 0)&&(pyp < mNumBlocksV)){
						
						
						Block b = column.get(pyp);
						
						if (hitTest(p.x, p.y, b.x1, b.y1, b.x2, b.y2)){
							
							//Particle's center inside block
							b.addParticle(p);
							
						} else if (sphereTest(p.x, p.y, p.radius, b.x1, b.y1, b.x2, b.y2)){
							
							//Part of the particle inside block
							b.addParticle(p);
						}
					}
				}
			}
		}
	}
	
	
    /**
     * Squared distance from the circle centre to the nearest point of the box, adding a term only
     * on axes where the centre is outside, so a centre inside gives 0. A centre at (70, 10)
     * against a box of 0..60 by 0..60 with radius 10 gives 100 <= 100, true, so touching counts.
     */
    public Boolean sphereTest(float Cx, float Cy, int Cr, int Bminx, int Bminy, int Bmaxx, int Bmaxy) {

    	sphereTestD = 0;
    	sphereTestS = 0;
    	
	    //Find position of object relative to the AABB
    	sphereTestC[0] = Cx;
    	sphereTestC[1] = Cy;
    	sphereTestBmin[0] = Bminx; 
    	sphereTestBmin[1] = Bminy; 
    	sphereTestBmax[0] = Bmaxx; 
    	sphereTestBmax[1] = Bmaxy; 
	    
        //Get squared distance from object center to the AABB
        for (int i = 0; i < 2; i++) {
        
    	    if (sphereTestC[i] < sphereTestBmin[i]) {
    		    sphereTestS = (sphereTestC[i] - sphereTestBmin[i]);
    		    sphereTestD = sphereTestD + sphereTestS * sphereTestS; 
    		    
    	    } else if (sphereTestC[i] > sphereTestBmax[i]) {
        		sphereTestS = (sphereTestC[i] - sphereTestBmax[i]);
        		sphereTestD = sphereTestD + sphereTestS * sphereTestS; 
    	    }
        } 
    
    	return (sphereTestD <= Cr * Cr)?true:false; 

    }
    
    /**
     * Inclusive on all edges, so a point on a shared edge such as x = 60 hits both adjacent
     * blocks.
     */
    public static Boolean hitTest(float r1x, float r1y, float z1x, float z1y, float z2x, float z2y){
    	return ((r1x >= z1x) && (r1x <= z2x) && (r1y >= z1y) && (r1y <= z2y))?true:false ;
    }
    
    /**
     * Compares the distance between the centres with the radius sum; touching circles, where the
     * distance equals the sum, do not count.
     */
    public static Boolean sphereSphereTest(int s1x, int s1y, int s1radius, int s2x, int s2y, int s2radius){
    	
    	int radiusSum = s1radius + s2radius;
    	int dx = s1x - s2x;
    	int dy = s1y - s2y;
    	// The distance is truncated before comparing: a true distance of 5.9 becomes 5 and still
    	// counts as an overlap against a radius sum of 6.
    	int distance = (int) FloatMath.sqrt(dx*dx + dy*dy);
    	return (distance < radiusSum)?true:false;
    	
    }
    
    public static Boolean sphereSphereTest(float s1x, float s1y, float s1radius, float s2x, float s2y, float s2radius){
    	
    	float radiusSum = s1radius + s2radius;
    	float dx = s1x - s2x;
    	float dy = s1y - s2y;
    	// Same test without truncation.
    	float distance = FloatMath.sqrt(dx*dx + dy*dy);
    	return (distance < radiusSum)?true:false;
    	
    }


    @Override
    public void run() {

        // Sleeps 16 ms on every pass, even while paused; an interrupt is printed and the loop
        // continues.
        while (mRunning) {
            if (mState == STATE_RUNNING){
            	update();
            	
            }
                try {
                    sleep(16);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Thread.start may be called only once per instance, so this must run once; later restarts go
     * through doUnpause.
     */
    public void doStart() {
    	mRunning = true;
        mLastTime = System.currentTimeMillis();
        setState(STATE_RUNNING);
        start();
        mHasStarted = true;
    }

    public void doPause() {
    	setState(STATE_PAUSED);
    }

    public void doUnpause() {
    	setState(STATE_RUNNING);
        mLastTime = System.currentTimeMillis();
    }

    public void doStop() {
    	// Only ends the loop; the thread is not joined here.
    	mRunning = false;
    }

    private void update() {
    	
    	float overlayAlpha = 0;
    	int particlesCount = 0;
    	Vector<Particle> p = null;
    	long now;
    	long elapsed;
    	
    	now = System.currentTimeMillis();
		
		// If the clock has gone backwards the whole tick is skipped.
		if (mLastTime <= now){
			elapsed = (now - mLastTime);
			mLastTime = now;
			
			float seconds = elapsed * 0.001f;
			
			//Dim the image over time
			
			overlayAlpha = SeenGoneState.overlayAlpha;
			
			if (overlayAlpha > 0.0f){
				
				// The fade takes 250 s of elapsed time from alpha 1, clamped at 0.
				overlayAlpha = overlayAlpha - 0.004f * seconds;
				
				if (overlayAlpha < 0.0f){
					overlayAlpha = 0.0f;
				}
				
				SeenGoneState.overlayAlpha = overlayAlpha;
			}
			
			
			p = SeenGoneState.particles;
			particlesCount = p.size();


			// Push speed is a tenth of the last finger step: moving from x 100 to 130 gives 3
			// pixels per tick.
			if ((mIsMoving)&&((mToX > -1)||(mToY > -1))){
				
				mCursorSpeedX = 0.1f * (mCursorX - mToX);
				mCursorSpeedY = 0.1f * (mCursorY - mToY);
				
			} else {
				mCursorSpeedX = 0.0f;
				mCursorSpeedY = 0.0f;
			}
			

    		int radiusChange = 0;
			int tempMaxRadius = SeenGoneState.maxRadius;
			
			// A pending radius change is taken once and reset, so it applies to a single tick.
			if (SeenGoneState.radiusChange != 0){

				radiusChange = SeenGoneState.radiusChange;
				SeenGoneState.radiusChange = 0;
			}
			
			//Particles only move once the user has
			//touched the screen
			if (SeenGoneState.userTouchedTheScreen){
				
				//Test particles against move direction, 
				//against each other, and against the canvas
				//size
				synchronized(p){
					
			        int cursorR = SeenGoneState.cursorRadius;
			        
			        // Each pair is visited twice per tick, once from each side, and each visit
			        // applies the full response.
			        for (int i = 0; i < particlesCount; i++){
						
			        	Particle a = p.get(i);
			        	
						for (int j = 0; j < particlesCount; j++){
							if (i != j){
								Particle b = p.get(j);
						        float normalX = (b.x - a.x);
						        float normalY = (b.y - a.y);
						        float dSquared = normalX * normalX + normalY * normalY;

						        float radiusSum = a.radius + b.radius;
						        
						        float d = FloatMath.sqrt(dSquared);
						        
						        //Intersection test:
						        //If the distance between the particles
						        //is bigger than the radius sum, just
						        //continue to next particle pair
						        if (!(d > radiusSum)){
							        float vDiffX = b.speedX - a.speedX;
							        float vDiffY = b.speedY - a.speedY;


							        // Turns the centre-to-centre vector into a unit normal;
							        // coincident centres keep a zero normal, so they are neither
							        // separated nor deflected.
							        if (d > 0){
								        d = 1 / d;
								        normalX = normalX * d;
								        normalY = normalY * d;
							        }
	
							        // Each particle moves half a pixel along the normal per visit,
							        // whatever the overlap depth.
							        float halfX = normalX * 0.5f;
							        float halfY = normalY * 0.5f;
							        
							        a.x -= halfX;
							        a.y -= halfY;
							        b.x += halfX;
							        b.y += halfY;
							        
							        // Relative speed along the normal, damped to 0.9 and traded
							        // between the pair: with a normal of (1, 0) and b closing at
							        // -2, a gains -1.8 and b gains +1.8, so they part.
							        d = vDiffX * normalX + vDiffY * normalY;
							        
							        normalX = normalX * d;
							        normalY = normalY * d;
							        
	
							        normalX = normalX * 0.9f;
							        normalY = normalY * 0.9f;
							        
							        a.speedX = (a.speedX + normalX);
							        a.speedY = (a.speedY + normalY);
							        b.speedX = (b.speedX - normalX);
							        b.speedY = (b.speedY - normalY);
							        
						        }
					        }
							
						}
						
						//Bounce against the canvas bounds
						if (a.x >= mCanvasWidth - a.radius){
							
							a.speedX = a.speedX * -0.7f;
							a.x = mCanvasWidth - a.radius; 
							
						} else if (a.x <= a.radius) {
							
							a.speedX = a.speedX * -0.7f;
							a.x = a.radius; 
							
						}
						if (a.y >= mCanvasHeight - a.radius) {
							
							a.speedY = a.speedY * -0.7f;
							a.y = mCanvasHeight - a.radius; 
							
						} else if (a.y <= a.radius) {
							
							a.speedY = a.speedY * -0.7f;
							a.y = a.radius; 
							
						}
			        	
			        	a.speedX -= mSpeedX;
			        	a.speedY -= mSpeedY;


						
				        // Only particles whose circle reaches the finger circle get the push.
				        if (mCursorSpeedX != 0 || mCursorSpeedY != 0){
				        	//Particles under the moving finger are pushed
					        float dx = mCursorX - a.x;
					        float dy = mCursorY - a.y;
					        float dd = FloatMath.sqrt(dx * dx + dy * dy);
					        
					        if (dd <= a.radius + cursorR){
					        	a.speedX += mCursorSpeedX;
					        	a.speedY += mCursorSpeedY;
					        }
				        }
				        
						a.radius += radiusChange;
						
						//A particle has a radius of at least 1
						if (a.radius <= 0){
							a.radius = 1;
						//A particle isn't allowed to keep growing up, but it can shrink more
						} else if (a.radius > tempMaxRadius){
							a.radius = tempMaxRadius;
						}
						
						// Speeds are in pixels per tick, not scaled by elapsed time.
						a.x += a.speedX;
						a.y += a.speedY;
						
						
			        }
				}
			}
		}
    }
    
    /**
     * Alternative step using processParticleCollisions, a 0.009 push factor, a 500-second fade
     * from alpha 1 and motion scaled by elapsed seconds.
     */
    private void update3(){
    	
    	float overlayAlpha = 0;
    	int particlesCount = 0;
    	Vector<Particle> p = null;
    	long now;
    	long elapsed;
    	
    	float speedX;
    	float speedY;
    	
    	Particle part;

		now = System.currentTimeMillis();
		
		if (mLastTime <= now){
			elapsed = (now - mLastTime);
			
			float seconds = elapsed * 0.001f;
			
			//Dim the image over time
			overlayAlpha = SeenGoneState.overlayAlpha;
			
			if (overlayAlpha > 0.0f){
				overlayAlpha = overlayAlpha - 0.002f * seconds;
				
				if (overlayAlpha < 0.0f){
					overlayAlpha = 0.0f;
				}
				SeenGoneState.overlayAlpha = overlayAlpha;
				
			}
			
			p = SeenGoneState.particles;
			particlesCount = p.size();

			synchronized(p){
				
		        int cursorR = SeenGoneState.cursorRadius;
		        
				//First, test if particles collide among themselves
		        for (int i = 0; i < particlesCount; i++){
					
		        	Particle particle = p.get(i);
					
					processParticleCollisions(particle);
					
				}

				if ((mIsMoving)&&((mToX > -1)||(mToY > -1))){
				
					mCursorSpeedX = 0.009f * (mCursorX - mToX);
					mCursorSpeedY = 0.009f * (mCursorY - mToY);
					
					for (int i = 0; i < particlesCount; i++){
						
			        	Particle a = p.get(i);

				        float dx = mCursorX - a.x;
				        float dy = mCursorY - a.y;
				        float dd = FloatMath.sqrt(dx * dx + dy * dy);
				        
				        if (dd < a.radius + cursorR){
				        	a.speedX += mCursorSpeedX;
				        	a.speedY += mCursorSpeedY;
					        
				        }
					}
							
						
				}

				
				for (int i = 0; i < particlesCount; i++){
					
					part = p.get(i);
					
					speedX = part.speedX - mSpeedX;
			        speedY = part.speedY - mSpeedY;
			        
					// The int cast drops any displacement under one pixel in a call.
					part.x += (int) (speedX * seconds);
					part.y += (int) (speedY * seconds);
					
				}
					
			}    		
    	}
    	
    }
    
    /**
     * Applies the same separation, speed exchange and edge bounce as update's inline loop, but
     * detects contact with sphereSphereTest, so touching circles do not collide here.
     */
    protected void processParticleCollisions(Particle testParticle){

		Vector<Particle> p = SeenGoneState.particles;
		int particlesCount = p.size();
		float tempParticleRadius = testParticle.radius;
		
		for (int j = 0; j < particlesCount; j++){
			
			Particle particle = p.get(j);
			
			// Identity comparison, so the particle never tests against itself.
			if (testParticle != particle){

				if (sphereSphereTest(testParticle.x, testParticle.y, tempParticleRadius, 
						particle.x, particle.y, particle.radius)){

					
			        float vDiffX = particle.speedX - testParticle.speedX;
			        float vDiffY = particle.speedY - testParticle.speedY;

			        //The collision direction
			        float tempX = particle.x - testParticle.x;
			        float tempY = particle.y - testParticle.y;
			        
			        float d = FloatMath.sqrt(tempX*tempX + tempY*tempY);

			        if (d > 0){
				        d = 1 / d;
				        tempX = tempX * d;
				        tempY = tempY * d;
			        }

			        float halfX = tempX * 0.5f;
			        float halfY = tempY * 0.5f;
			        
			        testParticle.x -= halfX;
			        testParticle.y -= halfY;
			        
			        particle.x += halfX;
			        particle.y += halfY;
			        
			        d = vDiffX * tempX + vDiffY * tempY;
			        
			        tempX = tempX * d;
			        tempY = tempY * d;
			        

			        tempX = tempX * 0.9f;
			        tempY = tempY * 0.9f;
			        
			        testParticle.speedX += tempX;
			        testParticle.speedY += tempY;
			        particle.speedX -= tempX;
			        particle.speedY -= tempY;
				}
			}
		}

		//Bounce against the canvas bounds
		if (testParticle.x >= mCanvasWidth - testParticle.radius){
			
			testParticle.speedX = testParticle.speedX * -0.7f;
			testParticle.x = mCanvasWidth - testParticle.radius; 
			
		} else if (testParticle.x <= testParticle.radius) {
			
			testParticle.speedX = testParticle.speedX * -0.7f;
			testParticle.x = testParticle.radius; 
			
		}
		if (testParticle.y >= mCanvasHeight - testParticle.radius) {
			
			testParticle.speedY = testParticle.speedY * -0.7f;
			testParticle.y = mCanvasHeight - testParticle.radius; 
			
		} else if (testParticle.y <= testParticle.radius) {
			
			testParticle.speedY = testParticle.speedY * -0.7f;
			testParticle.y = testParticle.radius; 
			
		}
    	
    }

    /**
     * Collects the blocks under a finger circle of radius mMaxCursorRadius; needs computeBlocks to
     * have filled the grid and offsets first.
     */
    protected void updateCoveredBlocks(){
		
		int px, py;
		Block b;
		int i, j;
		
		mCoveredBlocks.clear();
		
		int length = mTestOffsetsX.length;
		int length2 = mTestOffsetsY.length;
		
		//Convert cursor position to block scale
		px = mCursorX / mBlockWidth;
		py = mCursorY / mBlockHeight;

		int deltaRadius = mMaxCursorRadius;
		
		for (i = 0; i < length; i++){
			
			int x = px + mTestOffsetsX[i];
			
			if ((x >= 0)&&(x < mNumBlocksH)){
				
				Vector<Block> hblocks = blocks.get(x);
				
				for (j = 0; j < length2; j++){
					
					int y = py + mTestOffsetsY[j];
					
					if ((y >= 0)&&(y < mNumBlocksV)){
						
						
						b = hblocks.get(y);
						
							if (hitTest(mCursorX, mCursorY, b.x1, b.y1, b.x2, b.y2)){
								
								//Finger's center over the block
								addToCoveredBlocks(b);
								
							} else if (sphereTest(mCursorX, mCursorY, deltaRadius, b.x1, b.y1, b.x2, b.y2)){
								
								//Finger's surrounding area over the block
								addToCoveredBlocks(b);
							}
					}
				}
			}
		}
		
	}
	
    protected void addToCoveredBlocks(Block b){
    	
    	// Vector.contains compares with equals, keeping each block at most once.
    	if (!mCoveredBlocks.contains(b)){
    		mCoveredBlocks.add(b);
    	}
    }
}
