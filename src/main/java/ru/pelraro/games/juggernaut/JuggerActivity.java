/*
 * Launcher activity that hosts the engine's UnityPlayer view and, when the engine asks, plays
 * cut-scenes in a VideoDialog. onCreate registers the activity with MRGService and initializes
 * GreePlatform before the engine view is made. mVideoDialog is set by playVideo, cleared by the
 * completion listener, and read by onPause and onResume to pause and resume its video.
 */
package ru.pelraro.games.juggernaut;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import global.utility.AppUtility;

import java.util.TreeMap;

import net.gree.asdk.api.GreePlatform;

import ru.pelraro.mrgservice.MRGService;

/**
 * The launcher activity. It shows the engine's view; the engine's scripts reach the app's classes
 * through it.
 */
public class JuggerActivity extends Activity {
	protected UnityPlayer mUnityPlayer;
	/**
	 * Package-private and only set on the UI thread; null whenever no cut-scene is showing.
	 */
	VideoDialog mVideoDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered first, since MRGS classes such as MRGSTransferManager read their assets
		// through this context.
		MRGService.setAppContext(this);
		GreePlatform.initialize(getApplicationContext(),
				AppUtility.getResourceIdentifier(this, "gree_platform_configuration", "xml"), null);

		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();
	}

	/**
	 * Plays a cut-scene in a VideoDialog, which is dismissed when it completes. The subtitles are
	 * as VideoDialog takes them. May be called from any thread.
	 */
	public void playVideo(final String videoId, final TreeMap subtitles) {
		// Built on the UI thread, where dialogs and views must be made, as the engine may call
		// from its own thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MediaPlayer.OnCompletionListener completion = new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// Clearing the field lets onPause and onResume skip a dialog that is gone.
						mVideoDialog.dismiss();
						mVideoDialog = null;
					}
				};
				// The rotation at the moment the dialog is built; later rotations are not passed
				// on.
				int rotation = getWindowManager().getDefaultDisplay().getRotation();
				mVideoDialog = new VideoDialog(JuggerActivity.this, completion,
						AppUtility.useSingleApk(JuggerActivity.this), videoId, subtitles, rotation);
				mVideoDialog.show();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mVideoDialog != null) {
			mVideoDialog.pauseVideoPlayback();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mVideoDialog != null) {
			mVideoDialog.resumeVideoPlayback();
		}
	}
}
