/*
 * Robolectric tests of the player controls, mostly run on the recordings screen playing a copied
 * test clip. playingRecording logs in, copies the clip, opens the screen on its path and waits for
 * playback, so most tests start with the video already running. They then advance time with play
 * and compare positions, seek bar values, overlay text, view visibilities, popup and dialog
 * contents and saved preferences. The remaining tests open and destroy each screen while counting
 * clock threads, follow a stream that keeps failing, and press prev and next on empty lists.
 */
package com.cynorix.iptvsmarterstvbox;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cynorix.iptvsmarterstvbox.model.DataRepository;
import com.cynorix.iptvsmarterstvbox.view.ijkplayer.activities.NSTIJKPlayerArchiveActivity;
import com.cynorix.iptvsmarterstvbox.view.ijkplayer.activities.NSTIJKPlayerRecordingActivity;
import com.cynorix.iptvsmarterstvbox.view.ijkplayer.activities.NSTIJKPlayerSeriesActivity;
import com.cynorix.iptvsmarterstvbox.view.ijkplayer.widget.media.IjkVideoView;
import com.cynorix.iptvsmarterstvbox.view.ijkplayer.widget.media.NSTIJKPlayerArchive;
import com.cynorix.iptvsmarterstvbox.view.ijkplayer.widget.media.NSTIJKPlayerRecording;
import com.cynorix.iptvsmarterstvbox.view.ijkplayer.widget.media.NSTIJKPlayerSeries;
import com.ghost.iptv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static com.cynorix.iptvsmarterstvbox.Screens.context;
import static com.cynorix.iptvsmarterstvbox.Screens.copyClip;
import static com.cynorix.iptvsmarterstvbox.Screens.logIn;
import static com.cynorix.iptvsmarterstvbox.Screens.open;
import static com.cynorix.iptvsmarterstvbox.Screens.play;
import static com.cynorix.iptvsmarterstvbox.Screens.recordings;
import static com.cynorix.iptvsmarterstvbox.Screens.text;
import static com.cynorix.iptvsmarterstvbox.Screens.video;
import static com.cynorix.iptvsmarterstvbox.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {

    /** The recordings screen playing the test clip. */
    private ActivityController<NSTIJKPlayerRecordingActivity> playingRecording() throws Exception {
        logIn("secret");
        File clip = copyClip(new File(recordings(), "clip.ts"));
        ActivityController<NSTIJKPlayerRecordingActivity> screen =
                open(NSTIJKPlayerRecordingActivity.class, new Intent().putExtra("VIDEO_PATH", clip.getPath()));
        // Returns only once playback has started, so callers can measure positions from a running
        // video.
        waitUntil(() -> video(screen.get()).isPlaying());
        return screen;
    }

    /**
     * For each screen, the video view has that screen's own subclass, the toolbar search item uses
     * a SearchView, and the submenu of the second menu item has nav_home in second place. Opening
     * a screen starts exactly one clock thread and destroying it stops that thread.
     */
    @Test
    public void eachScreenOpensWithItsLayoutAndToolbarMenu() throws Exception {
        logIn("secret");
        Class<?>[][] screens = {{NSTIJKPlayerArchiveActivity.class, NSTIJKPlayerArchive.class},
                {NSTIJKPlayerRecordingActivity.class, NSTIJKPlayerRecording.class},
                {NSTIJKPlayerSeriesActivity.class, NSTIJKPlayerSeries.class}};
        for (Class<?>[] screen : screens) {
            // The count is taken before each screen opens, so clock threads from earlier work
            // don't affect the comparison.
            long clocks = clockThreads();
            ActivityController<? extends Activity> controller = open(screen[0].asSubclass(Activity.class), new Intent());
            Activity activity = controller.get();
            assertEquals(screen[1], video(activity).getClass());
            Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
            assertTrue(menu.findItem(R.id.action_search).getActionView() instanceof SearchView);
            assertEquals(R.id.nav_home, menu.getItem(1).getSubMenu().getItem(1).getItemId());
            // The thread starts and ends apart from the lifecycle calls, so the count is polled.
            waitUntil(() -> clockThreads() == clocks + 1);
            controller.pause().stop().destroy();
            waitUntil(() -> clockThreads() == clocks);
        }
    }

    /** The live threads that run a screen's clock. */
    private static long clockThreads() {
        // Counts threads with any stack frame from a class whose name ends in $ClockUpdater or
        // $ClockTask.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().matches(".*\\$Clock(Updater|Task)"))).count();
    }

    /**
     * The clip lasts 60 s, so the seek bar's max is 60000. Its progress follows the position to
     * within 1 s, and after 3 s of play the display reads 0:02 or 0:03 of 1:00, depending on where
     * the last update fell.
     */
    @Test
    public void playPauseSeekBarAndTapOnTheVideo() throws Exception {
        Activity screen = playingRecording().get();
        IjkVideoView video = video(screen);
        play(3000);
        SeekBar seekBar = screen.findViewById(R.id.vlcSeekbar);
        assertEquals(video.getCurrentPosition(), seekBar.getProgress(), 1000);
        assertEquals(60000, seekBar.getMax(), 100);
        assertTrue(text(screen, R.id.txtDisplay).matches("0:0[23] / 1:00"));

        // Pausing swaps in the play button and keeps the position fixed through 2 s of play.
        screen.findViewById(R.id.exo_pause).performClick();
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.exo_play).getVisibility());
        int pausedAt = video.getCurrentPosition();
        play(2000);
        assertEquals(pausedAt, video.getCurrentPosition());

        screen.findViewById(R.id.exo_play).performClick();
        play(1000);
        // Playback resumes from pausedAt, about 1000 ms further on after one second.
        assertEquals(pausedAt + 1000, video.getCurrentPosition(), 100);

        // After 7 more seconds the controls have hidden themselves, and a tap on the video box
        // brings them back.
        play(7000);
        assertEquals(View.GONE, screen.findViewById(R.id.controls).getVisibility());
        screen.findViewById(R.id.app_video_box).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.controls).getVisibility());
    }

    @Test
    public void fastForwardRewindAndDragSeek() throws Exception {
        Activity screen = playingRecording().get();
        IjkVideoView video = video(screen);
        play(5000);
        // Two quick presses add up to "+20s" in a single overlay.
        screen.findViewById(R.id.exo_ffwd).performClick();
        screen.findViewById(R.id.exo_ffwd).performClick();
        assertEquals("+20s", text(screen, R.id.tv_seek_overlay));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_seek_overlay).getVisibility());
        play(1000);
        // 26000 = 5000 played + 20000 skipped + 1000 played.
        assertEquals(26000, video.getCurrentPosition(), 100);
        play(3000);
        // The overlay is gone 4 s after the last press.
        assertEquals(View.GONE, screen.findViewById(R.id.ll_seek_overlay).getVisibility());
        int before = video.getCurrentPosition();
        screen.findViewById(R.id.exo_ffwd).performClick();
        play(1500);
        screen.findViewById(R.id.exo_ffwd).performClick();
        play(1000);
        // Presses 1.5 s apart each still move 10 s: before + 10000 + 1500 + 10000 + 1000 = before
        // + 22500.
        assertEquals(before + 22500, video.getCurrentPosition(), 100);

        SeekBar seekBar = screen.findViewById(R.id.vlcSeekbar);
        // Calls the listener directly as a user drag (fromUser true) to 4000 ms, and the position
        // follows at once.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        assertEquals(4000, video.getCurrentPosition(), 100);
        screen.findViewById(R.id.exo_rew).performClick();
        assertEquals("-10s", text(screen, R.id.tv_seek_overlay));
        play(1000);
        // Rewinding 10 s from about 4000 ms gives about 0 a second later rather than a negative
        // position.
        assertEquals(0, video.getCurrentPosition(), 100);
    }

    /**
     * The clip has one video track, two audio tracks and no subtitles. The subtitle empty text
     * therefore shows, the audio one stays hidden, and the first audio button starts checked.
     */
    @Test
    public void trackPopupListsTheStreamsTracksAndKeepsAChoice() throws Exception {
        Activity screen = playingRecording().get();
        screen.findViewById(R.id.exo_subtitle).performClick();
        PopupWindow popup = shadowOf(context()).getLatestPopupWindow();
        View tracks = popup.getContentView();
        RadioGroup audio = tracks.findViewById(R.id.audio_radio_group);
        assertEquals(1, ((RadioGroup) tracks.findViewById(R.id.video_radio_group)).getChildCount());
        assertEquals(2, audio.getChildCount());
        assertEquals(0, ((RadioGroup) tracks.findViewById(R.id.subtitle_radio_group)).getChildCount());
        assertEquals(View.VISIBLE, tracks.findViewById(R.id.tv_no_subtitle_track).getVisibility());
        assertEquals(View.GONE, tracks.findViewById(R.id.tv_no_audio_track).getVisibility());
        assertEquals(audio.getChildAt(0).getId(), audio.getCheckedRadioButtonId());

        // Choosing the second audio button stores 2 under currentAudioTrack and closes the popup.
        audio.getChildAt(1).performClick();
        assertEquals(2, context().getSharedPreferences("currentAudioTrack", 0).getInt("currentAudioTrack", -1));
        assertFalse(popup.isShowing());

        // The choice survives a decoder switch, which reopens the stream: in the reopened popup
        // the second button is checked.
        screen.findViewById(R.id.exo_decoder_sw).performClick();
        waitUntil(video(screen)::isPlaying);
        screen.findViewById(R.id.exo_subtitle).performClick();
        RadioGroup reopened = shadowOf(context()).getLatestPopupWindow().getContentView().findViewById(R.id.audio_radio_group);
        assertEquals(reopened.getChildAt(1).getId(), reopened.getCheckedRadioButtonId());
    }

    /**
     * At 5 s, pressing exo_decoder_sw shows exo_decoder_hw, hides itself, and stops playback until
     * the stream reopens at about 5000 ms. The info dialog then names the hardware decoder.
     */
    @Test
    public void decoderSwitchReopensAtTheSavedPosition() throws Exception {
        Activity screen = playingRecording().get();
        IjkVideoView video = video(screen);
        play(5000);
        screen.findViewById(R.id.exo_decoder_sw).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.exo_decoder_hw).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.exo_decoder_sw).getVisibility());
        assertFalse(video.isPlaying());
        waitUntil(video::isPlaying);
        assertEquals(5000, video.getCurrentPosition(), 100);

        screen.findViewById(R.id.exo_info).performClick();
        TextView info = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(info.getText().toString().contains("Decoder: " + screen.getString(R.string.hardware_decoder)));
    }

    /**
     * The picture starts at 320 by 240. The first aspect press makes it as tall as the video view,
     * and the second sets 16:9, giving a height of 180 = 320 × 9 / 16.
     */
    @Test
    public void aspectRatioAndMediaInfo() throws Exception {
        Activity screen = playingRecording().get();
        View picture = video(screen).getChildAt(0);
        assertEquals(320, picture.getLayoutParams().width);
        assertEquals(240, picture.getLayoutParams().height);
        screen.findViewById(R.id.btn_aspect_ratio).performClick();
        assertEquals("Fill screen", ShadowToast.getTextOfLatestToast());
        assertEquals(video(screen).getHeight(), picture.getLayoutParams().height);
        screen.findViewById(R.id.btn_aspect_ratio).performClick();
        assertEquals("16:9", ShadowToast.getTextOfLatestToast());
        assertEquals(180, picture.getLayoutParams().height);

        screen.findViewById(R.id.exo_info).performClick();
        String info = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        // The info text lists player, decoder, resolution, each track and the duration as m:ss.
        assertEquals("Player: IjkMediaPlayer\nDecoder: Software decoder\nResolution: 160 x 120\nTracks:\n"
                + "VIDEO, mpeg2video, 160x120\nAUDIO, mp2\nAUDIO, mp2\nDuration: 1:00", info);
    }

    /**
     * Stopping the screen stores the position in milliseconds, as a string, under currentSeekTime
     * and pauses the video. Restarting resumes at about that position.
     */
    @Test
    public void onStopSavesThePositionAndTheRecordingResumesThere() throws Exception {
        ActivityController<NSTIJKPlayerRecordingActivity> screen = playingRecording();
        IjkVideoView video = video(screen.get());
        play(4000);
        screen.pause().stop();
        assertEquals(4000, Long.parseLong(context().getSharedPreferences("currentSeekTime", 0).getString("currentSeekTime", "")), 100);
        assertFalse(video.isPlaying());

        screen.restart().start().resume();
        waitUntil(video::isPlaying);
        assertEquals(4000, video.getCurrentPosition(), 100);
    }

    /**
     * With a wrong login the stream cannot open. retryCount reaches 3 before the status view names
     * the title that failed.
     */
    @Test
    public void aFailingStreamIsRetriedThenReported() throws Exception {
        logIn("wrong");
        Activity screen = open(NSTIJKPlayerArchiveActivity.class, new Intent().putExtra("OPENED_STREAM_ID", 1)
                .putExtra("VIDEO_TITLE", "Morning News")).get();
        // Each poll plays one second until the status view appears.
        waitUntil(() -> {
            play(1000);
            return screen.findViewById(R.id.app_video_status).getVisibility() == View.VISIBLE;
        });
        assertEquals(3, video(screen).retryCount);
        assertEquals("Cannot play Morning News", text(screen, R.id.app_video_status_text));
    }

    /**
     * Three rounds: recordings with an empty folder, recordings with only notes.txt, which is not
     * a .ts file, and series with an empty episode list. In each, prev and next are pressed
     * without throwing, and the no-channel message shows.
     */
    @Test
    public void emptyListsShowNoChannelFoundThroughPrevAndNext() throws Exception {
        logIn("secret");
        DataRepository.getInstance().setEpisodes(new ArrayList<>());
        for (int round = 0; round < 3; round++) {
            if (round == 1) {
                assertTrue(new File(recordings(), "notes.txt").createNewFile());
            }
            Class<? extends Activity> kind = round < 2 ? NSTIJKPlayerRecordingActivity.class : NSTIJKPlayerSeriesActivity.class;
            Activity screen = open(kind, new Intent()).get();
            screen.findViewById(R.id.exo_prev).performClick();
            screen.findViewById(R.id.exo_next).performClick();
            play(2000);
            assertEquals(View.VISIBLE, screen.findViewById(R.id.app_video_status).getVisibility());
            assertEquals(screen.getString(R.string.no_channel_found), text(screen, R.id.app_video_status_text));
        }
    }
}
