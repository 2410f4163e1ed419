/*
 * Tests cut-scene playback in JuggerActivity's dialog and in the separate VideoPlayer activity,
 * using Robolectric's shadow VideoView. play asks for a video, runs the main looper and finds the
 * view by its resource name. The tests then seek or fire listeners and idle the looper, so the
 * timed subtitle updates and the completion handlers run.
 */
package ru.pelraro.games.juggernaut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import global.utility.AppUtility;

import java.time.Duration;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
	ActivityController<JuggerActivity> controller;
	JuggerActivity activity;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(JuggerActivity.class).setup();
		activity = controller.get();
	}

	JuggerVideoView play(String videoId, TreeMap subtitles) {
		activity.playVideo(videoId, subtitles);
		// The dialog is checked only after the main looper has run what was queued.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.mVideoDialog.isShowing());
		return activity.mVideoDialog.findViewById(AppUtility.getResourceIdentifier(activity, "video", "id"));
	}

	@Test
	public void playVideoShowsTheCutSceneInADialog() {
		JuggerVideoView view = play("1", null);
		// Video ids map to named video resources, and Example.videoName reads back which one the
		// view was given.
		assertEquals("sborka5_fin3_ipad", Example.videoName(activity, view));
		assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
	}

	@Test
	public void aSubtitleShowsFromItsStartAndClearsAtItsEnd() {
		TreeMap subtitles = new TreeMap();
		// Keys are start seconds and Example.subtitle takes the end second, so "first" spans 2 to
		// 4 and "second" spans 6 to 7.
		subtitles.put(2, Example.subtitle(4, "first"));
		subtitles.put(6, Example.subtitle(7, "second"));
		JuggerVideoView view = play("3", subtitles);
		TextView text = activity.mVideoDialog.findViewById(AppUtility.getResourceIdentifier(activity, "videosubtitle", "id"));

		// Each second is sampled at its half: at 4.5 "first" has ended and cleared, and at 7.5
		// "second" has too; 200 ms of idle lets the timed update run after each seek.
		String[] expected = { "", "", "first", "first", "", "", "second", "" };
		for (int second = 0; second < expected.length; second++) {
			view.seekTo(second * 1000 + 500);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			assertEquals("at second " + second, expected[second], text.getText().toString());
		}

		// once the video completes, its dialog goes and the subtitles stop
		shadowOf(view).getOnCompletionListener().onCompletion(null);
		// After completion, a seek back into the first subtitle shows nothing, so the updates have
		// stopped.
		view.seekTo(2500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("", text.getText().toString());
	}

	@Test
	public void anyInputEndsPlaybackAndDismissesTheDialog() {
		long now = SystemClock.uptimeMillis();
		JuggerVideoView view = play("2", null);
		// A touch stops playback, hides the view and clears mVideoDialog; a trackball move and a
		// back key do the same on fresh plays.
		Example.touch(view);
		assertEquals(ShadowVideoView.STOP, shadowOf(view).getCurrentVideoState());
		assertFalse(view.isShown());
		assertEquals(null, activity.mVideoDialog);

		view = play("4", null);
		view.dispatchTrackballEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, 1, 0));
		assertEquals(null, activity.mVideoDialog);

		view = play("5", null);
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(null, activity.mVideoDialog);
	}

	@Test
	public void pauseAndResumeReachThePlayback() {
		JuggerVideoView view = play("1", null);
		// The activity's lifecycle pause and resume are passed on to the video view.
		controller.pause();
		assertEquals(ShadowVideoView.PAUSE, shadowOf(view).getCurrentVideoState());
		controller.resume();
		assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
		shadowOf(view).getOnCompletionListener().onCompletion(null);
		assertEquals(null, activity.mVideoDialog);
	}

	VideoPlayer startVideoPlayer(String videoId) {
		// VideoPlayer reads the video id and the rotation from these extras.
		Intent intent = new Intent(activity, VideoPlayer.class).putExtra("videoId", videoId).putExtra("rotation", 0);
		return Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();
	}

	static VideoView videoOf(VideoPlayer player) {
		// The VideoView is taken as the first child of the content frame.
		return (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void videoPlayerPlaysTheVideoAskedFor() {
		VideoPlayer player = startVideoPlayer("2");
		assertEquals("juggernaut_rolik_2_ipad", Example.videoName(activity, videoOf(player)));
		assertEquals(ShadowVideoView.START, shadowOf(videoOf(player)).getCurrentVideoState());
		assertFalse(player.isFinishing());
	}

	@Test
	public void videoPlayerFinishesOnCompletionAndOnAKey() {
		VideoPlayer player = startVideoPlayer("3");
		shadowOf(videoOf(player)).getOnCompletionListener().onCompletion(null);
		assertTrue(player.isFinishing());

		player = startVideoPlayer("4");
		// Any key, not only back, finishes the player, and so does completion.
		videoOf(player).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertTrue(player.isFinishing());
	}
}
