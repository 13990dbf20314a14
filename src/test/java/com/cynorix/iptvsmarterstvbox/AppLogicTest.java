/*
 * Robolectric tests that drive the three player screens, the settings screen and the home screen
 * through the shared Screens helpers. Each test logs in (or deliberately doesn't), opens an
 * activity with the intent extras its caller would pass, clicks views or menu items, and then
 * checks the stream URI, titles, shared preferences, toasts and started activities. State passes
 * between steps through shared preferences, the DataRepository singleton, the channel database and
 * the recordings folder. Playback and loading finish later than the click that starts them, so
 * tests advance time with play and poll with waitUntil before checking anything that depends on
 * them.
 */
package com.cynorix.iptvsmarterstvbox;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.cynorix.iptvsmarterstvbox.miscelleneious.common.AppUtils;
import com.cynorix.iptvsmarterstvbox.model.Channel;
import com.cynorix.iptvsmarterstvbox.model.DataRepository;
import com.cynorix.iptvsmarterstvbox.model.database.ChannelDatabase;
import com.cynorix.iptvsmarterstvbox.model.entity.Episode;
import com.cynorix.iptvsmarterstvbox.view.activity.NewDashboardActivity;
import com.cynorix.iptvsmarterstvbox.view.activity.SettingsActivity;
import com.cynorix.iptvsmarterstvbox.view.ijkplayer.activities.NSTIJKPlayerArchiveActivity;
import com.cynorix.iptvsmarterstvbox.view.ijkplayer.activities.NSTIJKPlayerRecordingActivity;
import com.cynorix.iptvsmarterstvbox.view.ijkplayer.activities.NSTIJKPlayerSeriesActivity;
import com.ghost.iptv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import static com.cynorix.iptvsmarterstvbox.Screens.context;
import static com.cynorix.iptvsmarterstvbox.Screens.copyClip;
import static com.cynorix.iptvsmarterstvbox.Screens.logIn;
import static com.cynorix.iptvsmarterstvbox.Screens.logInThroughTheHomeScreen;
import static com.cynorix.iptvsmarterstvbox.Screens.menu;
import static com.cynorix.iptvsmarterstvbox.Screens.open;
import static com.cynorix.iptvsmarterstvbox.Screens.panelPort;
import static com.cynorix.iptvsmarterstvbox.Screens.play;
import static com.cynorix.iptvsmarterstvbox.Screens.recordings;
import static com.cynorix.iptvsmarterstvbox.Screens.text;
import static com.cynorix.iptvsmarterstvbox.Screens.video;
import static com.cynorix.iptvsmarterstvbox.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tests that need a login call logIn first; aScreenResumedWithoutLoginGoesHome leaves it out to
 * cover the logged-out path.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLogicTest {

    /** The extras that a catch-up list hands to the archive player. */
    static Intent catchUp() {
        // VIDEO_NUM and VIDEO_TITLE make up the displayed title "3 - Morning News". The timeshift
        // path takes the stream id as its file name and puts STREAM_STOP_TIME before
        // STREAM_START_TIME, as the URI check in the first test shows.
        return new Intent().putExtra("OPENED_STREAM_ID", 1).putExtra("VIDEO_NUM", 3).putExtra("VIDEO_TITLE", "Morning News")
                .putExtra("STREAM_START_TIME", "2026-12-17:08-00").putExtra("STREAM_STOP_TIME", "60");
    }

    /**
     * Casts the newest dialog to the support-library AlertDialog and clicks its positive button,
     * then calls play(0), which advances no time, before the caller checks the result.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        play(0);
    }

    private static void setting(String name, String value) {
        // The preferences file and the key share the same name; commit writes synchronously, so
        // the value is stored before the screen opens.
        context().getSharedPreferences(name, 0).edit().putString(name, value).commit();
    }

    /**
     * With format ts chosen, the archive screen builds its URI from the login's user and password
     * and the catch-up extras. It joins VIDEO_NUM and VIDEO_TITLE with " - " for the title.
     */
    @Test
    public void catchUpPlaysThePanelsTimeshiftStream() throws Exception {
        logIn("secret");
        setting("allowedFormat", "ts");
        Activity screen = open(NSTIJKPlayerArchiveActivity.class, catchUp()).get();
        assertEquals("http://localhost:" + panelPort() + "/timeshift/demo/secret/60/2026-12-17:08-00/1.ts",
                video(screen).getVideoUri().toString());
        assertEquals("3 - Morning News", text(screen, R.id.app_video_title));
        // The URI is already set before playback starts; waiting for isPlaying shows that the
        // local panel actually serves the stream.
        waitUntil(video(screen)::isPlaying);
    }

    /**
     * Opened id 202 selects the second of three episodes, and next and prev wrap around at both
     * ends of the list.
     */
    @Test
    public void seriesStartsAtTheOpenedEpisodeAndWrapsAround() throws Exception {
        logIn("secret");
        DataRepository.getInstance().setEpisodes(Arrays.asList(new Episode("201", "Pilot", "ts"),
                new Episode("202", "The Crossing", "ts"), new Episode("203", "Homecoming", "ts")));
        ActivityController<NSTIJKPlayerSeriesActivity> controller =
                open(NSTIJKPlayerSeriesActivity.class, new Intent().putExtra("OPENED_STREAM_ID", 202));
        Activity screen = controller.get();
        assertEquals("202 - The Crossing", text(screen, R.id.app_video_title));
        // The code of the episode now playing is stored under currentlyPlayingVideo.
        assertEquals("202", context().getSharedPreferences("currentlyPlayingVideo", 0).getString("currentlyPlayingVideo", ""));
        waitUntil(video(screen)::isPlaying);

        // Each pair is a button id name and the title it should produce. From 202, next gives 203,
        // a second next wraps to 201, and prev wraps back to 203.
        String[] steps = {"exo_next", "203 - Homecoming", "exo_next", "201 - Pilot", "exo_prev", "203 - Homecoming"};
        for (int i = 0; i < steps.length; i += 2) {
            // The steps hold id names as strings, so each view id is resolved through
            // getIdentifier.
            screen.findViewById(screen.getResources().getIdentifier(steps[i], "id", screen.getPackageName())).performClick();
            assertEquals(steps[i + 1], text(screen, R.id.app_video_title));
            // The title changes as soon as the button is clicked, but the new stream opens only
            // after a delay, so 1.5 s are played before the URI is checked.
            play(1500);
            // substring(0, 3) takes the episode code, for example "203" from "203 - Homecoming";
            // the series URI ends in that code plus the format.
            assertTrue(video(screen).getVideoUri().toString().endsWith("/series/demo/secret/" + steps[i + 1].substring(0, 3) + ".ts"));
        }
        // After the last step the saved code follows the episode on screen, 203.
        assertEquals("203", context().getSharedPreferences("currentlyPlayingVideo", 0).getString("currentlyPlayingVideo", ""));
        waitUntil(video(screen)::isPlaying);
        leaveRightAfterNext(controller);
    }

    /** Leaving within the 1.5 s before next opens its stream opens none. */
    private static void leaveRightAfterNext(ActivityController<? extends Activity> controller) {
        // Records the URI, presses next, then destroys the activity before the 1.5 s switch delay
        // runs out. If the URI is unchanged afterwards, the pending switch was dropped along with
        // the screen.
        Uri playing = video(controller.get()).getVideoUri();
        controller.get().findViewById(R.id.exo_next).performClick();
        controller.pause().stop().destroy();
        play(1500);
        assertEquals(playing, video(controller.get()).getVideoUri());
    }

    /**
     * Only .ts files in the recordings folder are listed, so notes.txt is skipped and two entries
     * remain. With two entries, next and prev both go to the other one, so starting from b.ts the
     * titles run a, b, a.
     */
    @Test
    public void recordingsListTheFoldersTsFilesAndWrapAround() throws Exception {
        logIn("secret");
        copyClip(new File(recordings(), "a.ts"));
        // copyClip returns the file it wrote; the screen is opened on the path of b.ts.
        File newest = copyClip(new File(recordings(), "b.ts"));
        assertTrue(new File(recordings(), "notes.txt").createNewFile());
        ActivityController<NSTIJKPlayerRecordingActivity> controller = open(NSTIJKPlayerRecordingActivity.class,
                new Intent().putExtra("VIDEO_NUM", 0).putExtra("VIDEO_PATH", newest.getPath()));
        Activity screen = controller.get();
        assertEquals("b.ts", text(screen, R.id.app_video_title));

        int[] buttons = {R.id.exo_next, R.id.exo_next, R.id.exo_prev};
        String[] titles = {"a.ts", "b.ts", "a.ts"};
        for (int i = 0; i < buttons.length; i++) {
            screen.findViewById(buttons[i]).performClick();
            assertEquals(titles[i], text(screen, R.id.app_video_title));
            play(1500);
            // For recordings the video URI is the plain file path, not an http URL.
            assertEquals(new File(recordings(), titles[i]).getPath(), video(screen).getVideoUri().toString());
        }
        waitUntil(video(screen)::isPlaying);
        leaveRightAfterNext(controller);
    }

    /**
     * After confirmation, logout clears the stored username and starts the dashboard.
     */
    @Test
    public void logoutFromTheMenuClearsTheLoginAndGoesHome() throws Exception {
        logIn("secret");
        Activity screen = open(NSTIJKPlayerRecordingActivity.class, new Intent()).get();
        menu(screen, R.id.action_logout1);
        confirm();
        assertEquals("", context().getSharedPreferences("loginPrefs", 0).getString("username", ""));
        assertEquals(NewDashboardActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * No logIn here, so simply opening the screen leads to the dashboard.
     */
    @Test
    public void aScreenResumedWithoutLoginGoesHome() {
        Activity screen = open(NSTIJKPlayerRecordingActivity.class, new Intent()).get();
        assertEquals(NewDashboardActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Each menu action asks for confirmation first. The toasts report counts loaded from the local
     * panel, and the second live channel stored must be Sport Two.
     */
    @Test
    public void refreshChannelsAndTvGuideFromTheMenu() throws Exception {
        logIn("secret");
        Activity screen = open(NSTIJKPlayerRecordingActivity.class, new Intent()).get();
        menu(screen, R.id.menu_load_channels_vod1);
        confirm();
        // Loading ends after the confirm click returns, so the toast is polled for.
        waitUntil(() -> "Loaded 3 channels and 2 VOD".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Sport Two", new ChannelDatabase(context()).getChannels("live").get(1).getName());

        menu(screen, R.id.menu_load_tv_guide1);
        confirm();
        waitUntil(() -> "Loaded 4 programmes".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Channels are written straight into the database. The side panel lists all three and hides
     * its empty-state text.
     */
    @Test
    public void searchFiltersTheSidePanel() throws Exception {
        logIn("secret");
        new ChannelDatabase(context()).replaceChannels("live",
                Arrays.asList(new Channel(1, "News One"), new Channel(2, "Sport Two"), new Channel(3, "Movie Club")));
        Activity screen = open(NSTIJKPlayerArchiveActivity.class, catchUp()).get();
        RecyclerView.Adapter<?> channels = ((RecyclerView) screen.findViewById(R.id.my_recycler_view)).getAdapter();
        assertEquals(3, channels.getItemCount());
        assertEquals(View.GONE, screen.findViewById(R.id.tv_noStream).getVisibility());

        menu(screen, R.id.action_search);
        SearchView search = (SearchView) ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        // The lowercase query "sport" matches only "Sport Two", so the filter ignores case; the
        // count is polled rather than checked at once.
        search.setQuery("sport", false);
        waitUntil(() -> channels.getItemCount() == 1);
    }

    /**
     * Settings choices are found by the tags on their radio buttons, and saving finishes the
     * settings screen. A player screen opened afterwards uses m3u8 in its URI, shows
     * exo_decoder_hw while hiding exo_decoder_sw, and shows its clock in 12-hour form.
     */
    @Test
    public void settingsChoicesReachThePlayerScreens() throws Exception {
        logIn("secret");
        Activity settings = open(SettingsActivity.class, new Intent()).get();
        settings.findViewById(R.id.rg_format).findViewWithTag("m3u8").performClick();
        settings.findViewById(R.id.rg_time_format).findViewWithTag("hh:mm a").performClick();
        settings.findViewById(R.id.rg_decoder).findViewWithTag(settings.getString(R.string.hardware_decoder)).performClick();
        settings.findViewById(R.id.bt_save_settings).performClick();
        assertTrue(settings.isFinishing());

        Activity screen = open(NSTIJKPlayerArchiveActivity.class, catchUp()).get();
        assertTrue(video(screen).getVideoUri().toString().endsWith("/1.m3u8"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.exo_decoder_hw).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.exo_decoder_sw).getVisibility());
        // The pattern hh:mm a gives text such as "08:05 PM", which the regex matches.
        waitUntil(() -> text(screen, R.id.time).matches("\\d\\d:\\d\\d [AP]M"));
    }

    /**
     * A wrong password shows an HTTP 401 toast and leaves the password field shown. Typing the
     * right one and clicking login loads the catalogue and stores the password.
     */
    @Test
    public void homeScreenReportsAWrongPasswordThenLogsInWithTheRightOne() throws Exception {
        Activity home = logInThroughTheHomeScreen("wrong");
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Loading failed: HTTP 401"));
        assertTrue(home.findViewById(R.id.et_password).isShown());
        ((EditText) home.findViewById(R.id.et_password)).setText("secret");
        home.findViewById(R.id.bt_login).performClick();
        waitUntil(() -> "Loaded 3 channels and 2 VOD".equals(ShadowToast.getTextOfLatestToast()));
        // tv_account shows the user name, then the host and port of the panel.
        assertEquals("demo on localhost:" + panelPort(), text(home, R.id.tv_account));
        assertEquals("secret", context().getSharedPreferences("loginPrefs", 0).getString("password", ""));
    }

    @Test
    public void utilityRules() throws Exception {
        assertEquals("https://panel.example:443/series/u/p/", AppUtils.buildBaseUrl("http://https://panel.example:443/series/u/p/"));
        assertEquals("http://panel.example:80/series/u/p/", AppUtils.buildBaseUrl("http://panel.example:80/series/u/p/"));
        assertEquals(7, AppUtils.getVideoId("E07"));
        assertEquals(0, AppUtils.getVideoId("none"));
        assertTrue(AppUtils.getCurrentTime(context()).matches("\\d\\d:\\d\\d"));
        assertEquals("Thu, 17 Dec 2026", AppUtils.formatDate("Thu Dec 17 09:30:00 UTC 2026"));
    }
}
