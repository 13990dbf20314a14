package com.cynorix.iptvsmarterstvbox;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;

import com.cynorix.iptvsmarterstvbox.view.activity.NewDashboardActivity;
import com.cynorix.iptvsmarterstvbox.view.ijkplayer.widget.media.IjkVideoView;
import com.ghost.iptv.R;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import panel.PanelServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the panel stand-in and drives the player screens for the tests and the start command. */
final class Screens {
    private static HttpServer panel;
    private static File clip;

    private Screens() {
    }

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    static synchronized int panelPort() throws Exception {
        if (panel == null) {
            panel = PanelServer.start(0, new File("stubs/panel/catalogue.txt"));
        }
        return panel.getAddress().getPort();
    }

    /** Stores the panel's login as the home screen does. */
    static void logIn(String password) throws Exception {
        context().getSharedPreferences("loginPrefs", 0).edit().putString("serverUrl", "localhost")
                .putString("serverPort", String.valueOf(panelPort())).putString("username", "demo")
                .putString("password", password).commit();
    }

    /** Opens the home screen, the launcher, and logs in to the panel through its form. */
    static Activity logInThroughTheHomeScreen(String password) throws Exception {
        Activity home = open(NewDashboardActivity.class, new Intent(Intent.ACTION_MAIN)).get();
        String[] form = {"localhost", String.valueOf(panelPort()), "demo", password};
        int[] fields = {R.id.et_server_url, R.id.et_server_port, R.id.et_username, R.id.et_password};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) home.findViewById(fields[i])).setText(form[i]);
        }
        home.findViewById(R.id.bt_login).performClick();
        return home;
    }

    static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent extras) {
        return Robolectric.buildActivity(screen, new Intent(extras).setClass(context(), screen)).setup();
    }

    /** A minute of test picture with two audio tracks and no subtitles, made once with ffmpeg. */
    static File copyClip(File file) throws Exception {
        synchronized (Screens.class) {
            if (clip == null) {
                clip = File.createTempFile("clip", ".ts");
                clip.deleteOnExit();
                Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i",
                        "testsrc=duration=60:size=160x120:rate=10", "-f", "lavfi", "-i", "sine=duration=60", "-f", "lavfi",
                        "-i", "sine=frequency=880:duration=60", "-map", "0", "-map", "1", "-map", "2", "-b:v", "100k",
                        "-ac", "1", "-b:a", "32k", clip.getPath()).inheritIO().start();
                if (ffmpeg.waitFor() != 0) {
                    fail("ffmpeg failed");
                }
            }
        }
        file.getParentFile().mkdirs();
        Files.copy(clip.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    static File recordings() {
        return context().getExternalFilesDir("recordings");
    }

    /** Runs the main looper until the condition holds, while ffprobe and the panel work in real time. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }

    /** Lets the clock of the main looper run on. */
    static void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static IjkVideoView video(Activity screen) {
        return screen.findViewById(R.id.video_view);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Picks a toolbar menu item as a tap on it would, through the screen's options menu. */
    static void menu(Activity screen, int id) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }
}
