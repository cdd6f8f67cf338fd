/*
 * Hosts the GL renderer and routes input. Touch events go to the owning activity, and the D-pad up
 * and down keys set a radius step of +2 or -2 in SeenGoneState for other code to apply. Any other
 * key falls through to the default handling.
 */
package es.s013.SeenGone;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public class SeenGoneView extends GLSurfaceView implements SurfaceHolder.Callback {
	private static final String tag = "SeenGoneView";
	
	protected SeenGone mParentActivity;
	protected Context mContext;
	protected int mWidth;
	protected int mHeight;	
	protected SurfaceHolder mHolder;
	protected SeenGoneRenderer mRenderer;
		
	public SeenGoneView(Context context, Activity parentActivity) {
		super(context);
		mContext = context;
		// The cast needs the activity passed in to be a SeenGone, or construction throws
		// ClassCastException.
		mParentActivity = (SeenGone)parentActivity;
		init();
	}
	
	private void init() {
		mHolder = getHolder();
		mHolder.addCallback(this);
		mRenderer = new SeenGoneRenderer(this, mContext);
		// setRenderer starts GLSurfaceView's render thread, which then calls the renderer's
		// callbacks on its own.
		setRenderer(mRenderer);
	}
	
	public void setCursorPosition(float x, float y) {
		mRenderer.setCursorPosition(x, y);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mParentActivity.sendMotionEvent(event);
		// Returns true so the view receives the rest of the gesture.
		return true;
	}
	
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event){
		switch (keyCode){
			case KeyEvent.KEYCODE_DPAD_UP:
				SeenGoneState.radiusChange = 2;
				return true;

			case KeyEvent.KEYCODE_DPAD_DOWN:
				SeenGoneState.radiusChange = -2;
				return true;
				
			default:
				break;
		} 
		return super.onKeyDown(keyCode,event);
	}
	
}
