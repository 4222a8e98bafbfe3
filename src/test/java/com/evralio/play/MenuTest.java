/*
 * Robolectric tests of MainActivity's side menu on a 960x540 dp landscape screen. One click on
 * imageView32 shows the menu and a second click hides it. D-pad left from the first grid cell
 * opens the menu and focuses btn_tv_menu, and the menu then hides itself within six seconds. The
 * home, games, TV and channels entries each swap the fragment shown in main_active_fragment. Each
 * test builds a fresh activity through TestPanel, so its data comes from the local panel server,
 * and it waits on the looper with waitFor wherever loading is asynchronous.
 */
package com.evralio.play;

import static com.evralio.play.TestPanel.field;
import static com.evralio.play.TestPanel.grid;
import static com.evralio.play.TestPanel.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.evralio.play.menu.GameLinkFragment;
import com.evralio.play.menu.MainActivity;
import com.evralio.play.player.OnlyTvSearchFragment;
import com.evralio.play.tv.ChannelsFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class MenuTest {

    /**
     * Returns the fragment that currently occupies main_active_fragment, or null if there is none;
     * the tests check its class to tell which menu entry is showing.
     */
    private static Object screen(MainActivity tv) {
        return tv.getSupportFragmentManager().findFragmentById(R.id.main_active_fragment);
    }

    @Test
    public void logoTogglesTheMenuAndLeftEdgeOpensItUntilIdle() throws Exception {
        // Leaving touch mode lets views take focus from key events, which the D-pad step and the
        // hasFocus check below rely on.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        MainActivity tv = TestPanel.mainActivity();
        View menu = tv.findViewById(R.id.include_menu);
        // The same view must show include_menu on its first click and hide it again on its second.
        tv.findViewById(R.id.imageView32).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        tv.findViewById(R.id.imageView32).performClick();
        assertEquals(View.GONE, menu.getVisibility());

        waitFor(() -> grid(tv).getChildAt(0).hasFocus());
        // After this call, getCurrentFocus() on the activity returns the first grid cell, so key
        // handling that looks at the focused view sees that cell when the left key arrives.
        shadowOf(tv).setCurrentFocus(grid(tv).getChildAt(0));
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertTrue(tv.findViewById(R.id.btn_tv_menu).hasFocus());
        // Six seconds of looper time must cover the menu's auto-hide delay; a longer delay makes
        // the last assertion fail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.GONE, menu.getVisibility());
    }

    @Test
    public void homeSearchFiltersAndPlays() throws Exception {
        MainActivity tv = TestPanel.mainActivity();
        tv.findViewById(R.id.btn_home_menu).performClick();
        // With no filter, the search screen must list all four channels; the text ESPORTE must
        // then leave exactly one, and a click on it must play stream 102 and hide only_tv_overlay.
        waitFor(() -> screen(tv) instanceof OnlyTvSearchFragment && grid(tv).getChildCount() == 4);
        ((EditText) tv.findViewById(R.id.search_input)).setText("ESPORTE");
        waitFor(() -> grid(tv).getChildCount() == 1);
        grid(tv).getChildAt(0).performClick();
        // currentPlayUrl is a private field read by reflection. The live URL carries the demo/1234
        // credentials that TestPanel stored, in the path before the stream id.
        assertTrue(((String) field(tv, "currentPlayUrl")).endsWith("/live/demo/1234/102.ts"));
        assertEquals(View.GONE, tv.findViewById(R.id.only_tv_overlay).getVisibility());
    }

    @Test
    public void gamesTabListsAndPlaysWithoutTheInfoOverlay() throws Exception {
        MainActivity tv = TestPanel.mainActivity();
        // linearLayout192 must open GameLinkFragment, whose root view is cast to a ListView below.
        tv.findViewById(R.id.linearLayout192).performClick();
        // getView() stays null until the fragment creates its view, so that check must come before
        // the cast. Two children means both game rows have been laid out.
        waitFor(() -> screen(tv) instanceof GameLinkFragment
                && ((GameLinkFragment) screen(tv)).getView() != null && ((ListView) ((GameLinkFragment) screen(tv)).getView()).getChildCount() == 2);
        ListView games = (ListView) ((GameLinkFragment) screen(tv)).getView();
        // The adapter's item is the title string itself, so the first game in the data must carry
        // this title.
        assertEquals("Final do Campeonato", games.getItemAtPosition(0));
        games.performItemClick(games.getChildAt(0), 0, 0);
        // A game plays the URL given in its data, not a /live/ URL. The panel serves
        // /streams/102.ts as a plain file with no login check, because only five-part /live/ paths
        // need credentials.
        assertEquals(TestPanel.url() + "streams/102.ts", field(tv, "currentPlayUrl"));
        assertEquals(View.GONE, tv.findViewById(R.id.player_info_container).getVisibility());
    }

    @Test
    public void tvAndCanaisBringTheGridBack() throws Exception {
        MainActivity tv = TestPanel.mainActivity();
        // btn_tv_menu and linearLayout19 are each tried from the search screen. Each must bring
        // back ChannelsFragment with its four channels.
        for (int button : new int[] {R.id.btn_tv_menu, R.id.linearLayout19}) {
            // Opening the search screen first makes each button's effect a visible change of
            // fragment rather than a no-op on a screen that already shows channels.
            tv.findViewById(R.id.btn_home_menu).performClick();
            waitFor(() -> screen(tv) instanceof OnlyTvSearchFragment);
            tv.findViewById(button).performClick();
            waitFor(() -> screen(tv) instanceof ChannelsFragment && grid(tv).getChildCount() == 4);
        }
    }
}
