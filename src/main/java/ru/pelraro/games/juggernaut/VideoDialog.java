/*
 * A full-screen dialog that plays one of a fixed set of videos and overlays timed subtitles on it.
 * onCreate turns the video id into a file name and builds either a packaged raw-resource URI or a
 * content-provider URI. It then inflates the layout, wires the video view, shows the first
 * subtitle and starts a loop that calls setupSubtitle every 100 ms. Any input event on the video
 * view, or onStop, removes that loop. An input event also stops playback and calls the completion
 * listener with a null player.
 */
package ru.pelraro.games.juggernaut;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.widget.TextView;

import global.utility.AppUtility;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;

public class VideoDialog extends Dialog {
	Activity mActivity;
	JuggerVideoView mVideoView;	

	MediaPlayer.OnCompletionListener mCompletion;
	boolean mUseSingleApk;
	String mVideoId;
	
	/**
	 * Keys are Integer seconds compared with elapsed playback time, and values are HashMaps
	 * holding an Integer "timeEnd" and a String "text"; a null or empty map shows no subtitles.
	 */
	TreeMap mSubtitles;
	TextView mSubtitleText;
	/**
	 * Bound to the looper of the thread that builds the dialog; the task below reposts itself on
	 * it until removeCallbacks is called.
	 */
	private Handler mSubtitlesTimer = new Handler();
	private Runnable mSubtitlesTask = new Runnable() {
		@Override
		public void run() {
			// runOnUiThread runs setupSubtitle at once when already on the UI thread, otherwise it
			// queues it there.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setupSubtitle();
				}
			});
			// Reposting after each run keeps the loop alive; only the removeCallbacks calls in the
			// input listener and onStop end it.
			mSubtitlesTimer.postDelayed(this, 100);
		}
	};
	
	Timer mTimer;
	/**
	 * The subtitle now on screen, or null; setupSubtitle looks for a new entry only while this is
	 * null.
	 */
	HashMap mCurSubtitle;		
	
	int mRotation;

	private static final String TAG = "VideoDialog";
	private static final boolean DEBUG = false;
	
	/**
	 * Only stores the arguments and looks up the dialog style by name; the video is loaded later
	 * in onCreate.
	 */
	public VideoDialog(Activity activity, MediaPlayer.OnCompletionListener completion, boolean useSingleApk, String videoId, TreeMap subtitles, int rotation) {
		super(activity, AppUtility.getResourceIdentifier(activity,"VideoScreen","style"));
		mActivity = activity;
		mCompletion = completion;
		mUseSingleApk = useSingleApk;
		mVideoId = videoId;
		mSubtitles = subtitles;
		mRotation = rotation;
	}
	
	/**
	 * Maps a Surface rotation to a requested orientation, relative to the device's natural
	 * orientation. A rotation outside the four Surface constants gives UNSPECIFIED.
	 */
	private static int getScreenOrientation(Activity activity, int rotation) {
		int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		Log.i(TAG, "rotation: " + rotation);

		// Depending on default screen orientation send appropriate value
		if (getDefaultOrientation(activity) == Configuration.ORIENTATION_PORTRAIT) {
			// In this case default orientation is
			// Portrait
			switch (rotation) {
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_180:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case Surface.ROTATION_270:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			default:
				orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
				break;
			}
		} else {
			// In this case default orientation is
			// Landscape
			switch (rotation) {
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Surface.ROTATION_180:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			case Surface.ROTATION_270:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			default:
				orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
				break;
			}
		}

		return orientation;
	}
	
	/**
	 * Uses Display.getSize and, on platforms where that method is missing (NoSuchMethodError),
	 * falls back to getWidth and getHeight.
	 */
	private static Point getDisplaySize(Display display) {
		Point size;
		try {
			size = new Point();
			display.getSize(size);
		} catch (java.lang.NoSuchMethodError ex) {
			int width = display.getWidth();
			int height = display.getHeight();

			size = new Point(width, height);
		}

		return size;
	}
		
	/**
	 * Sets the requested orientation to USER as a side effect, then swaps width and height for 90
	 * and 270 so the pair describes the natural orientation; e.g. 1280x720 reported at ROTATION_90
	 * becomes 720 wide by 1280 high, giving portrait. A rotation outside the four cases leaves
	 * both at 0, which gives portrait.
	 */
	private static int getDefaultOrientation(Activity activity) 
	{
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	    Display display =activity.getWindow().getWindowManager().getDefaultDisplay();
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
	
	public void pauseVideoPlayback() {
		// mVideoView is assigned only in onCreate, so calls before that do nothing.
		if (mVideoView != null) {
			mVideoView.pause();
		}
	}
	
	public void resumeVideoPlayback() {
		if (mVideoView != null) {
			mVideoView.start();
		}
	}	
	
	/**
	 * Ids "1" to "5" map to raw file base names and any other id gives an empty string; a null id
	 * throws NullPointerException from equals.
	 */
	static String resolveVideoFileName(String videoId) {
		return videoId.equals("1") ? "sborka5_fin3_ipad" : videoId
				.equals("2") ? "juggernaut_rolik_2_ipad" : videoId.equals("3") ? "sovering_final_ipad"
				: videoId.equals("4") ? "low" : videoId.equals("5") ? "boloto_low"
				: "";
	}
	
	private static String makeResourceUri(Context context, String videoFileName) {
		int videoFileResourceId = AppUtility.getResourceIdentifier(context,videoFileName, "raw");

		String videoUri = "android.resource://" + context.getPackageName() + "/" + videoFileResourceId;
		
		return videoUri;
	}
	
	private static String makeExternalContentUri(Context context, String videoFileName) {
		String AUTHORITY = context.getPackageName() + ".provider.ZipFileContentProvider";
		Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
        String videoUri = CONTENT_URI + "/video/" + videoFileName + ".mp4";
        
        return videoUri;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String videoFileName = resolveVideoFileName(mVideoId);
		
		String videoUri;
		// true plays the resource packaged in the app; false reads the file through the content
		// provider.
		if (mUseSingleApk) {
			videoUri = makeResourceUri(mActivity, videoFileName);
		} else {
			videoUri = makeExternalContentUri(mActivity, videoFileName);
		}
		
		Log.i(TAG, "videoUri: " + videoUri);
		
		setContentView(AppUtility.getResourceIdentifier(mActivity,"videoplayer", "layout"));
		mVideoView = (JuggerVideoView)findViewById(AppUtility.getResourceIdentifier(mActivity,"video", "id"));
		mVideoView.setAnyEventListener(new JuggerVideoView.AnyEventListener(){
             public void onEvent() {
                     // The polling is removed before playback stops, so no subtitle poll runs on
                     // the stopped view; the listener then gets null instead of a MediaPlayer.
                     mSubtitlesTimer.removeCallbacks(mSubtitlesTask);
                     mVideoView.stopPlayback();
                     mCompletion.onCompletion(null);
             }
		});
		mVideoView.setVideoURI(Uri.parse(videoUri));
		mVideoView.setOnCompletionListener(mCompletion);
		
		mSubtitleText = (TextView)findViewById(AppUtility.getResourceIdentifier(mActivity,"videosubtitle", "id"));
		// Called once directly so a subtitle starting at second 0 appears at once rather than
		// after the first 100 ms delay.
		setupSubtitle();
		mSubtitlesTimer.postDelayed(mSubtitlesTask, 100);
		
		mVideoView.start();		
	}
	
	/**
	 * Ends the subtitle polling when the dialog is dismissed, whether by input or on completion.
	 */
	@Override
	protected void onStop() {
		mSubtitlesTimer.removeCallbacks(mSubtitlesTask);
		super.onStop();
	}
	
	private int getElapsedPlaybackSeconds() {
		int position = mVideoView.getCurrentPosition();
		
		// Integer division truncates, e.g. 2999 ms gives 2 seconds.
		return position / 1000;
	}
	
	private void setupSubtitle() {
		int curSeconds = getElapsedPlaybackSeconds();
		
		// hide the current subtitle once its end time has passed
		if (mCurSubtitle != null && curSeconds >= (Integer)mCurSubtitle.get("timeEnd")) {
			mSubtitleText.setText("");
			mCurSubtitle = null;
		}
		
		// look up the latest subtitle starting at or before the current time
		if (mSubtitles != null && mSubtitles.size() > 0 && mCurSubtitle == null) {
			Map.Entry subtitleEntry = null;
			try {
				// floorEntry gives the entry with the greatest key not above curSeconds; where
				// TreeMap lacks this method the entry stays null and no subtitle is shown.
				subtitleEntry = mSubtitles.floorEntry(curSeconds);
			} catch (java.lang.NoSuchMethodError ex) {
				Log.w(TAG, "TreeMap.floorEntry method not found");
			}
			
			// E.g. entries at 0 (end 3) and 10 (end 14): at second 5 the floor is key 0 but 5 is
			// not below 3, so nothing shows; at second 11 key 10 is shown.
			if (subtitleEntry != null && curSeconds < (Integer)((HashMap)subtitleEntry.getValue()).get("timeEnd")) {
				mCurSubtitle = (HashMap)subtitleEntry.getValue();
				mSubtitleText.setText((String)mCurSubtitle.get("text"));
			}
		}
		
	}


}
