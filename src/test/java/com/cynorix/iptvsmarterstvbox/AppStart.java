/*
 * Drives one player screen so a person can look at the result; it checks nothing and writes
 * everything it finds to standard output. The screen property picks which branch seeds data and
 * builds the intent, and any value other than series or recordings, including the default, opens
 * catch-up. Once the screen is open, the test polls until the video plays or the error status
 * appears. It then plays ten more seconds and prints the screen's title, status, stream URI,
 * playing flag and position.
 */
package com.cynorix.iptvsmarterstvbox;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.cynorix.iptvsmarterstvbox.model.DataRepository;
import com.cynorix.iptvsmarterstvbox.model.entity.Episode;
import com.cynorix.iptvsmarterstvbox.view.ijkplayer.activities.NSTIJKPlayerArchiveActivity;
import com.cynorix.iptvsmarterstvbox.view.ijkplayer.activities.NSTIJKPlayerRecordingActivity;
import com.cynorix.iptvsmarterstvbox.view.ijkplayer.activities.NSTIJKPlayerSeriesActivity;
import com.cynorix.iptvsmarterstvbox.view.ijkplayer.widget.media.IjkVideoView;
import com.ghost.iptv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.cynorix.iptvsmarterstvbox.Screens.copyClip;
import static com.cynorix.iptvsmarterstvbox.Screens.logInThroughTheHomeScreen;
import static com.cynorix.iptvsmarterstvbox.Screens.open;
import static com.cynorix.iptvsmarterstvbox.Screens.play;
import static com.cynorix.iptvsmarterstvbox.Screens.recordings;
import static com.cynorix.iptvsmarterstvbox.Screens.text;
import static com.cynorix.iptvsmarterstvbox.Screens.waitUntil;

/**
 * Starts the app under Robolectric, its host here, as Android would: with the panel stand-in
 * running, the launcher (the home screen) logs in through its form, then the player screen named by
 * -Dscreen (catch-up, series or recordings) opens with the extras that its caller hands it, plays
 * for a while, and what it shows is printed. Run: mvn -q test -Dtest=AppStart -Dscreen=series
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity home = logInThroughTheHomeScreen("secret");
        // A login on the home screen ends in a toast whether it succeeds or fails, so any toast
        // ends the wait; its text is printed next to the account line.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        System.out.println("Home: " + text(home, R.id.tv_account) + " - " + ShadowToast.getTextOfLatestToast());

        String screen = System.getProperty("screen", "catch-up");
        Activity player;
        if (screen.equals("series")) {
            List<Episode> episodes = new ArrayList<>();
            // Catalogue lines are split on "|". Lines whose first field is episode supply code,
            // title and format in fields 1 to 3, and a shorter episode line throws an index error.
            for (String line : Files.readAllLines(new File("stubs/panel/catalogue.txt").toPath())) {
                String[] entry = line.split("\\|");
                if (entry[0].equals("episode")) {
                    episodes.add(new Episode(entry[1], entry[2], entry[3]));
                }
            }
            DataRepository.getInstance().setEpisodes(episodes);
            // The first episode's code is parsed as an int for OPENED_STREAM_ID, so it has to be
            // numeric, and an empty episode list makes get(0) throw.
            player = open(NSTIJKPlayerSeriesActivity.class, new Intent().putExtra("OPENED_STREAM_ID",
                    Integer.parseInt(episodes.get(0).getEpisodeCode()))).get();
        } else if (screen.equals("recordings")) {
            copyClip(new File(recordings(), "2026-12-16 News One.ts"));
            // Of the two copied recordings, the second one's path is opened with VIDEO_NUM 0.
            File newest = copyClip(new File(recordings(), "2026-12-17 Sport Two.ts"));
            player = open(NSTIJKPlayerRecordingActivity.class,
                    new Intent().putExtra("VIDEO_NUM", 0).putExtra("VIDEO_PATH", newest.getPath())).get();
        } else {
            player = open(NSTIJKPlayerArchiveActivity.class, new Intent().putExtra("OPENED_STREAM_ID", 1)
                    .putExtra("VIDEO_NUM", 1).putExtra("VIDEO_TITLE", "Morning News")
                    .putExtra("STREAM_START_TIME", "2026-12-17:08-00").putExtra("STREAM_STOP_TIME", "60")).get();
        }
        IjkVideoView video = player.findViewById(R.id.video_view);
        View status = player.findViewById(R.id.app_video_status);
        // Each poll plays one second, and the wait ends either on playback or on the status view
        // shown after a failure.
        waitUntil(() -> {
            play(1000);
            return video.isPlaying() || status.getVisibility() == View.VISIBLE;
        });
        play(10000);
        System.out.println("Screen: " + player.getClass().getSimpleName());
        System.out.println("Title: " + text(player, R.id.app_video_title));
        System.out.println("Status: " + (status.getVisibility() == View.VISIBLE ? text(player, R.id.app_video_status_text) : "-"));
        System.out.println("Stream: " + video.getVideoUri());
        System.out.println("Playing: " + video.isPlaying());
        // The position is printed in milliseconds next to the screen's own time display.
        System.out.println("Position: " + video.getCurrentPosition() + " ms (" + text(player, R.id.txtDisplay) + ")");
    }
}
