/*
 * Starts JuggerActivity through Robolectric's full setup and checks that the first view in the
 * content frame is the UnityPlayer, so the engine's view is what the activity shows.
 */
package ru.pelraro.games.juggernaut;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JuggerActivityTest {

	@Test
	public void startShowsTheEngineView() {
		JuggerActivity activity = Robolectric.buildActivity(JuggerActivity.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof UnityPlayer);
	}
}
