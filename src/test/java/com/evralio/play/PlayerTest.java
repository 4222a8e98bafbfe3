/*
 * Robolectric tests of playback through the ExoPlayer held by MainActivity's private
 * playerController. A grid click shows loading until the player is ready, and a stream the panel
 * cannot find ends in a player error with the play URL cleared. D-pad keys switch channels and
 * show or hide the overlays. The resolution label is derived from the player's video size. The
 * player loads real data over HTTP from the local panel, so every check waits on player state with
 * waitFor. The resolution test first registers a fake MPEG-2 decoder so that ExoPlayer can report
 * video sizes.
 */
package com.evralio.play;

import static com.evralio.play.TestPanel.field;
import static com.evralio.play.TestPanel.grid;
import static com.evralio.play.TestPanel.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import com.evralio.play.menu.MainActivity;
import com.evralio.play.player.TvPlayerController;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class PlayerTest {

    private static int visibility(MainActivity tv, int id) {
        return tv.findViewById(id).getVisibility();
    }

    @Test
    public void aStreamReachesReadyAndA404EndsInError() throws Exception {
        MainActivity tv = TestPanel.mainActivity();
        // The player reference is taken once, so the test relies on later plays, including
        // playLiveUrl, reusing this same instance.
        Player player = ((TvPlayerController) field(tv, "playerController")).getPlayer();
        grid(tv).getChildAt(0).performClick();
        // loading must be visible right after the click, before any looper time runs.
        assertEquals(View.VISIBLE, visibility(tv, R.id.loading));
        // STATE_ENDED is accepted as well, since a short sample stream may finish before the check
        // sees READY.
        waitFor(() -> player.getPlaybackState() == Player.STATE_READY || player.getPlaybackState() == Player.STATE_ENDED);
        assertEquals(View.GONE, visibility(tv, R.id.loading));
        assertEquals(View.GONE, visibility(tv, R.id.only_tv_overlay));
        assertEquals(View.VISIBLE, visibility(tv, R.id.player_info_container));
        assertEquals("Canal Notícias", ((TextView) tv.findViewById(R.id.info_name)).getText().toString());
        // Six seconds of looper time must be enough for player_info_container to hide itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.GONE, visibility(tv, R.id.player_info_container));

        // Stream 104 is expected to have no file in the panel data, so the panel answers 404 and
        // the player must reach an error.
        tv.playLiveUrl(TestPanel.url() + "live/demo/1234/104.ts");
        waitFor(() -> player.getPlayerError() != null);
        assertEquals(View.GONE, visibility(tv, R.id.loading));
        // On error the activity must both hide loading and set currentPlayUrl back to null.
        assertNull(field(tv, "currentPlayUrl"));
    }

    /**
     * One call is one press, with the down event followed by the up event.
     */
    private static void press(MainActivity tv, int key) {
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    @Test
    public void playerKeysZapShowInfoAndReturnToTheGrid() throws Exception {
        MainActivity tv = TestPanel.mainActivity();
        grid(tv).getChildAt(0).performClick();
        // Starting from the first channel (101), down must move to the next channel in grid order
        // (102), and up must go back to 101; both changes are checked at once, without idling the
        // looper.
        press(tv, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(((String) field(tv, "currentPlayUrl")).endsWith("/102.ts"));
        press(tv, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(((String) field(tv, "currentPlayUrl")).endsWith("/101.ts"));

        // The info container is first let to hide, so the right key alone must make it visible
        // again. It must show the current channel's name and the same text as the private
        // lastNowTitle field.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        press(tv, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(View.VISIBLE, visibility(tv, R.id.player_info_container));
        assertEquals("Canal Notícias", ((TextView) tv.findViewById(R.id.info_name)).getText().toString());
        assertEquals(field(tv, "lastNowTitle"), ((TextView) tv.findViewById(R.id.info_now_title)).getText().toString());

        // Enter while playing must bring back only_tv_overlay and hide the info container.
        press(tv, KeyEvent.KEYCODE_ENTER);
        assertEquals(View.VISIBLE, visibility(tv, R.id.only_tv_overlay));
        assertEquals(View.GONE, visibility(tv, R.id.player_info_container));

        // A click on the second cell must hide only_tv_overlay again, and back while playing must
        // then show the overlay.
        grid(tv).getChildAt(1).performClick();
        assertEquals(View.GONE, visibility(tv, R.id.only_tv_overlay));
        press(tv, KeyEvent.KEYCODE_BACK);
        assertEquals(View.VISIBLE, visibility(tv, R.id.only_tv_overlay));
    }

    @Test
    public void resolutionLabelFollowsTheVideoSize() throws Exception {
        // Gives ExoPlayer a VIDEO_MPEG2 decoder for sizes up to 3840x2160 in Robolectric's codec
        // list. Without a matching decoder, no video track can be played and no video size is
        // reported.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("fake.mpeg2").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MimeTypes.VIDEO_MPEG2, 3840, 2160))
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).build()).build());
        // The input and output buffers are 1 << 20 bytes (1 MiB) each, and the processing callback
        // does nothing.
        ShadowMediaCodec.addDecoder("fake.mpeg2", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> {}));
        // MediaCodecUtil caches decoder lookups, so the cache must be cleared for the new codec to
        // be found, even if an earlier test in the same JVM already queried decoders.
        MediaCodecUtil.clearDecoderInfoCache();
        MainActivity tv = TestPanel.mainActivity();
        ExoPlayer player = ((TvPlayerController) field(tv, "playerController")).getPlayer();
        // Gives the video renderer an output surface, backed by a SurfaceTexture, for every play
        // in the loop below.
        player.setVideoSurface(new Surface(new SurfaceTexture(0)));

        // Each case pairs a frame size with the label it must produce. For example, 1920x800 must
        // read 1080p, not 800p, so the label is not taken from the height alone, while 320x240
        // gives 240p.
        String[][] cases = {{"3840x2160", "4K"}, {"1920x800", "1080p"}, {"1280x720", "720p"}, {"320x240", "240p"}};
        for (String[] c : cases) {
            // A clip of the case's size is used only if it exists under src/test/resources/clips.
            // Otherwise stream 103 is played, and the wait below then passes only if that stream
            // happens to have the case's size.
            File clip = new File("src/test/resources/clips/" + c[0] + ".ts");
            tv.playLiveUrl(clip.exists() ? clip.toURI().toString() : TestPanel.url() + "live/demo/1234/103.ts");
            waitFor(() -> c[0].equals(player.getVideoSize().width + "x" + player.getVideoSize().height));
            // The label is refreshed by calling updateResolutionText directly rather than waiting
            // for the activity to update it on its own.
            tv.updateResolutionText();
            assertEquals(c[1], ((TextView) tv.findViewById(R.id.info_resolution)).getText().toString());
        }
        // After a play error the label must be empty, even though the previous case left 240p
        // showing.
        tv.playLiveUrl(TestPanel.url() + "live/demo/1234/104.ts");
        waitFor(() -> player.getPlayerError() != null);
        tv.updateResolutionText();
        assertEquals("", ((TextView) tv.findViewById(R.id.info_resolution)).getText().toString());
    }
}
