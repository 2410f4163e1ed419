/*
 * An activity that plays a packaged raw video full screen in an orientation fixed at start, and
 * finishes when the video ends or on input. onCreate reads the "videoId" and "rotation" extras and
 * locks the orientation through getScreenOrientation. It resolves the file name with
 * VideoDialog.resolveVideoFileName and sizes a FixedSizeVideoView to the display. The activity is
 * that view's completion listener, so both the natural end and touch, trackball or key input reach
 * onCompletion, which finishes the activity.
 */
package ru.pelraro.games.juggernaut;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.VideoView;

import global.utility.AppUtility;

public class VideoPlayer extends Activity implements
		MediaPlayer.OnCompletionListener {

	private static final String TAG = "VideoPlayer";
	
	/**
	 * Measures to a fixed size instead of the parent's specs, and turns any touch, trackball or
	 * key event into stopping playback and reporting completion.
	 */
	private class FixedSizeVideoView extends VideoView {
		private Point mSize;
		private MediaPlayer.OnCompletionListener mCompletion;
		
		public FixedSizeVideoView(Context context, Point size, MediaPlayer.OnCompletionListener completion) {
			super(context);
			
			mSize = size;
			mCompletion = completion;
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec,
				int heightMeasureSpec) {
			
			int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
			int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
			Log.d(TAG, "onMeasure, parent: " + parentWidth + " x " + parentHeight);
			Log.d(TAG, "onMeasure, mSize: " + mSize.x + " x " + mSize.y);
			
			// The measured size is always mSize, e.g. 1920x1080, whatever the parent offers or the
			// video's own dimensions.
			setMeasuredDimension(mSize.x, mSize.y);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			stop();
			
			// Returning true consumes the event, so it is not handled further.
			return true;
		}
		
		@Override
		public boolean onTrackballEvent(MotionEvent ev) {
			stop();
			
			return true;
		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			stop();
			
			return true;
		}
		
		/**
		 * The listener passed in is this activity, whose onCompletion ignores its argument, so
		 * null is passed in place of a MediaPlayer.
		 */
		private void stop() {
			stopPlayback();
			mCompletion.onCompletion(null);
		}
		
	}
	
	/**
	 * Same mapping as in VideoDialog: a rotation outside the four Surface constants gives UNSPECIFIED.
	 */
	private int getScreenOrientation(int rotation) {
		int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		Log.i(TAG, "rotation: " + rotation);

		if (getDefaultOrientation() == Configuration.ORIENTATION_PORTRAIT)
		{
			switch ( rotation ) {
	            case Surface.ROTATION_0: orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; break;
	            case Surface.ROTATION_90: orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; break;
	            case Surface.ROTATION_180: orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT; break;
	            case Surface.ROTATION_270: orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE; break;
	            default: orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
			}
		} else {
			switch ( rotation ) {
	            case Surface.ROTATION_0: orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; break;
	            case Surface.ROTATION_90: orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; break;
	            case Surface.ROTATION_180: orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE; break;
	            case Surface.ROTATION_270: orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT; break;
	            default: orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
			}
		}
		
		return orientation;
	}
	
	/**
	 * Same logic as VideoDialog.getDefaultOrientation; the USER orientation it requests is
	 * replaced by the call in onCreate right after getScreenOrientation returns.
	 */
	private int getDefaultOrientation() 
	{
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	    Display display = getWindow().getWindowManager().getDefaultDisplay();
	    int orientation;
	    int displayWidth=0;
	    int displayHeight=0;
	 
	 
	    switch ( display.getRotation() )
	    {
	    case Surface.ROTATION_0:
	    case Surface.ROTATION_180:
	        Log.i(TAG,"Rotation is: 0 or 180");
	        displayWidth = display.getWidth();  // Get display width
	        displayHeight = display.getHeight();  // Get display height
	        break;
	    case Surface.ROTATION_90:
	    case Surface.ROTATION_270:
	        Log.i(TAG,"Rotation is: 90 or 270");
	        displayWidth = display.getHeight();  // Get display width
	        displayHeight = display.getWidth();  // Get display height
	        break;
	    }
	
	    // Natural orientation of your phone is landscape.
	    if ( displayWidth > displayHeight )
	    {
	        Log.i(TAG,"Natural Orientation is landscape");
	        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	    }
	    else
	    {
	        Log.i(TAG,"Natural Orientation is portrait");
	        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	    }
	
	
	    return orientation;
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The launching intent must carry extras; a missing "rotation" reads as 0, which is
		// ROTATION_0.
		Bundle extras = getIntent().getExtras();
		String videoId = extras.getString("videoId");
		int rotation = extras.getInt("rotation");
		int screenOrientation = getScreenOrientation(rotation);
		setRequestedOrientation(screenOrientation);
		
		int videoFileRawResourceId = AppUtility.getResourceIdentifier(this, VideoDialog.resolveVideoFileName(videoId), "raw");
		
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		// Captured once here; the view keeps this size even if the display later changes.
		display.getSize(size);
		VideoView video_view = new FixedSizeVideoView(this, size, this);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		video_view.setLayoutParams(params);
		setContentView(video_view);
		
		// Same URI form as VideoDialog.makeResourceUri; this activity only plays packaged
		// resources, with no content-provider path.
		String videoUri = "android.resource://" + getPackageName() + "/" + videoFileRawResourceId;	
		
		video_view.setVideoURI(Uri.parse(videoUri));
		video_view.setOnCompletionListener(this);
		// Focus lets key presses reach the view's onKeyDown, so a key ends playback.
		video_view.requestFocus();
		video_view.start();
		
	}

	/**
	 * Reached both at the natural end and from FixedSizeVideoView.stop.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		finish();
	}

}
