/*
 * Drives the login screen and the TV screen against TestPanel on a landscape 960x540 dp screen.
 * The tests check the grid, guide lookup, playback URLs, favourites, zapping, a refused login, and
 * the XMLTV parser's handling of offsets, missing channels and a cut-off file.
 */
package com.evralio.play;

import static com.evralio.play.TestPanel.field;
import static com.evralio.play.TestPanel.grid;
import static com.evralio.play.TestPanel.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.evralio.play.auth.LoginActivity;
import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.helper.XmltvEpgParser;
import com.evralio.play.menu.MainActivity;
import com.evralio.play.models.EpgProgramRealm;
import com.evralio.play.tv.ChannelsFragment;

import io.realm.Realm;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class ChannelsTest {

    @Test
    public void loginRefusesAnEmptyPasswordThenOpensTheTvScreen() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_server)).setText(TestPanel.url());
        ((EditText) login.findViewById(R.id.login_user)).setText("demo");
        // The password is still empty here, so the click must stop at the login_empty message
        // without finishing or starting anything.
        login.findViewById(R.id.login_enter).performClick();
        assertEquals(login.getString(R.string.login_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());

        ((EditText) login.findViewById(R.id.login_password)).setText("1234");
        login.findViewById(R.id.login_enter).performClick();
        assertTrue(login.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // startsWith, because the stored address gets a suffix, as AppTest shows.
        assertTrue(LtvApp.getPanelBaseUrl().startsWith(TestPanel.url()));
        assertEquals("demo", new PreferenceHelper(login).getUsername());
        assertEquals("1234", new PreferenceHelper(login).getPassword());
    }

    @Test
    public void gridListsThePanelChannelsAndAClickPlaysWithTheGuide() throws Exception {
        MainActivity tv = TestPanel.mainActivity();
        // Waits for the background guide download to save rows for this channel. Without the wait,
        // the click would find no current programme.
        waitFor(() -> !Realm.getDefaultInstance().where(EpgProgramRealm.class).equalTo("channelId", "noticias.br").findAll().isEmpty());
        assertEquals("Canal Notícias", ((TextView) grid(tv).getChildAt(0).findViewById(R.id.txt_channel)).getText().toString());

        grid(tv).getChildAt(0).performClick();
        // The trailing slash is removed because streamUrl builds on origin(), which ends at the
        // authority.
        assertEquals(TestPanel.url().replaceFirst("/$", "") + "/live/demo/1234/101.ts", field(tv, "currentPlayUrl"));
        // The expected programme is chosen by the current UTC hour in six-hour blocks. At 14:00
        // UTC, 14 / 6 = 2 gives "Jornal da Tarde" now and "Jornal da Noite" next. Index 4, the
        // empty string, is the expected next title during the last block.
        int hour = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
        String[] titles = {"Jornal da Madrugada", "Bom Dia", "Jornal da Tarde", "Jornal da Noite", ""};
        assertEquals(titles[hour / 6], field(tv, "lastNowTitle"));
        // The extra text is the current programme's desc, which this panel's guide gives as the
        // title plus " em " and the channel id.
        assertEquals(titles[hour / 6] + " em noticias.br", field(tv, "lastChannelExtra"));
        assertEquals(titles[hour / 6 + 1], field(tv, "lastNextTitle"));
        assertEquals("1", field(tv, "lastChannelNumber"));
    }

    @Test
    public void aRefusedLoginToThePanelShowsAMessageAndNoChannels() throws Exception {
        LtvApp.setPanelBaseUrl(TestPanel.url());
        // The panel refuses this password, so the channel load fails.
        new PreferenceHelper(RuntimeEnvironment.getApplication()).setCredentials("demo", "wrong");
        MainActivity tv = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The message from load carries the HTTP status from PanelApi.get.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("401"));
        assertEquals(0, grid(tv).getChildCount());
    }

    @Test
    public void xmltvParserReadsOffsetAndPlainTimesDropsChannellessReplacesAndKeepsOnACutFile() {
        // Only the first programme has a channel attribute, so only it becomes a row. Its empty
        // desc is stored as "", not null.
        XmltvEpgParser.parseAndSaveToRealm("<tv><programme start=\"20260101120000 +0200\" stop=\"20260101130000\" channel=\"a\">"
                + "<title>Um</title><desc/></programme><programme start=\"20260101130000\" stop=\"20260101140000\">"
                + "<title>Sem canal</title></programme></tv>");
        List<EpgProgramRealm> rows = Realm.getDefaultInstance().where(EpgProgramRealm.class).findAll();
        assertEquals(1, rows.size());
        assertEquals("Um", rows.get(0).getTitle());
        assertEquals("", rows.get(0).getDesc());
        // The expected start and end lie 3 hours apart, although the text times are 1 hour apart.
        // The +0200 offset therefore shifts the start by 2 hours, while the stop, which has no
        // offset, is read as UTC.
        assertEquals(1767261600000L, rows.get(0).getStartEpoch());
        assertEquals(1767272400000L, rows.get(0).getEndEpoch());

        // A second complete file replaces the earlier rows instead of adding to them.
        XmltvEpgParser.parseAndSaveToRealm("<tv><programme start=\"20260102000000\" stop=\"20260102010000\" channel=\"b\">"
                + "<title>Dois</title></programme></tv>");
        rows = Realm.getDefaultInstance().where(EpgProgramRealm.class).findAll();
        assertEquals(1, rows.size());
        assertEquals("Dois", rows.get(0).getTitle());

        // This file is cut off, so parsing fails and the rows from the previous file are kept.
        XmltvEpgParser.parseAndSaveToRealm("<tv><programme start=\"20260103000000\" stop=\"20260103010000\" channel=\"c\">"
                + "<title>Tres</title></programme><programme");
        rows = Realm.getDefaultInstance().where(EpgProgramRealm.class).findAll();
        assertEquals(1, rows.size());
        assertEquals("Dois", rows.get(0).getTitle());
    }

    @Test
    public void favouritesToggleByStarAndLongPressAndPersistAndTheNextTapPlays() throws Exception {
        MainActivity tv = TestPanel.mainActivity();
        // Tapping the star on the second cell (stream 102) marks it as a favourite.
        grid(tv).getChildAt(1).findViewById(R.id.imageView30).performClick();
        assertTrue(new PreferenceHelper(RuntimeEnvironment.getApplication()).isFavoriteLive(102));
        waitFor(() -> true);
        // A long press on the same cell toggles it back, and on the third cell (103) it sets it.
        grid(tv).getChildAt(1).performLongClick();
        assertFalse(new PreferenceHelper(RuntimeEnvironment.getApplication()).isFavoriteLive(102));
        grid(tv).getChildAt(2).performLongClick();
        assertTrue(new PreferenceHelper(RuntimeEnvironment.getApplication()).isFavoriteLive(103));
        // After the long press, a plain tap still plays that channel.
        grid(tv).getChildAt(2).performClick();
        assertTrue(((String) field(tv, "currentPlayUrl")).endsWith("/103.ts"));
    }

    @Test
    public void zapWrapsAtBothEnds() throws Exception {
        MainActivity tv = TestPanel.mainActivity();
        ChannelsFragment channels = (ChannelsFragment) tv.getSupportFragmentManager().findFragmentById(R.id.main_active_fragment);
        // Selects position 0 so the zap below has a known starting point.
        grid(tv).getChildAt(0).performClick();
        // Stepping back from the first cell wraps to the last, whose stream is 104.
        channels.zapInCurrentGrid(false);
        assertTrue(((String) field(tv, "currentPlayUrl")).endsWith("/104.ts"));
        assertEquals("Música 24h", field(tv, "lastChannelName"));
        // Stepping forward from the last cell wraps to the first, stream 101.
        channels.zapInCurrentGrid(true);
        assertTrue(((String) field(tv, "currentPlayUrl")).endsWith("/101.ts"));
    }
}
