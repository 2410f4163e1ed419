/*
 * VideoView that turns every touch, trackball and key-down event into one listener callback and
 * consumes it. Each override returns onAnyEvent's result, which is always true, so VideoView's own
 * handling of those events never runs.
 */
package ru.pelraro.games.juggernaut;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.VideoView;

/**
 * VideoView for VideoDialog's layout. Any touch, trackball or key event goes to its listener
 * instead of showing media controls, the way VideoPlayer's FixedSizeVideoView ends on the same
 * events.
 */
public class JuggerVideoView extends VideoView {

	public interface AnyEventListener {
		void onEvent();
	}

	/**
	 * Null until set; events are still consumed without it.
	 */
	private AnyEventListener mAnyEventListener;

	/**
	 * The two-argument constructor is the one used when the view is inflated from a layout.
	 */
	public JuggerVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAnyEventListener(AnyEventListener listener) {
		mAnyEventListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return onAnyEvent();
	}

	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		return onAnyEvent();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key is consumed, back included.
		return onAnyEvent();
	}

	private boolean onAnyEvent() {
		if (mAnyEventListener != null) {
			mAnyEventListener.onEvent();
		}
		return true;
	}
}
