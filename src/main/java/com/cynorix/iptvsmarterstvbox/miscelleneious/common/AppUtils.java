package com.cynorix.iptvsmarterstvbox.miscelleneious.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;
import android.widget.Toast;

import com.ghost.iptv.R;
import com.cynorix.iptvsmarterstvbox.model.Channel;
import com.cynorix.iptvsmarterstvbox.model.EpgProgram;
import com.cynorix.iptvsmarterstvbox.model.database.ChannelDatabase;
import com.cynorix.iptvsmarterstvbox.view.activity.NewDashboardActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {

    /**
     * The stream URL that "<id>.<ext>" is appended to. The screens put "http://" before the stored
     * server; a server typed with its own http:// or https:// keeps only that scheme.
     */
    public static String buildBaseUrl(String url) {
        return url.replaceFirst("^http://(https?://)", "$1");
    }

    /** The time now, in the clock format of the setting "timeFormat"; 24 hours when unset. */
    public static String getCurrentTime(Context context) {
        String pattern = context.getSharedPreferences("timeFormat", Context.MODE_PRIVATE).getString("timeFormat", "");
        return new SimpleDateFormat(pattern.isEmpty() ? "HH:mm" : pattern, Locale.US).format(new Date());
    }

    /** The date of a Date.toString() text, such as "Thu, 17 Dec 2026". */
    public static String formatDate(String dateText) throws ParseException {
        Date date = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(dateText);
        return new SimpleDateFormat("EEE, dd MMM yyyy", Locale.US).format(date);
    }

    /** The files of the app's recordings folder, by name, or null when it can't be read. */
    public static File[] getRecordingFiles(Context context) {
        File folder = context.getExternalFilesDir("recordings");
        File[] files = folder == null ? null : folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
        }
        return files;
    }

    /** The stream id of an episode code (the first number in it), or 0 when it has none. */
    public static int getVideoId(String episodeCode) {
        Matcher number = Pattern.compile("\\d+").matcher(episodeCode);
        try {
            return number.find() ? Integer.parseInt(number.group()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Clears the stored login and returns to the home screen, which asks for a new one. */
    public static void logoutUser(Context context) {
        context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).edit().clear().apply();
        Intent intent = new Intent(context, NewDashboardActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /** Called as a screen resumes: without a stored login it goes back to the home screen. */
    public static void restoreSession(Context context) {
        if (context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).getString("username", "").isEmpty()) {
            logoutUser(context);
        }
    }

    /** Downloads the panel's live channels and VOD into ChannelDatabase, in place of the old lists. */
    public static void loadChannelsAndVod(final Context context) {
        loadInBackground(context, new Callable<String>() {
            @Override
            public String call() throws Exception {
                List<Channel> live = streams(download(context, "player_api.php", "&action=get_live_streams"));
                List<Channel> vod = streams(download(context, "player_api.php", "&action=get_vod_streams"));
                ChannelDatabase database = new ChannelDatabase(context);
                database.replaceChannels("live", live);
                database.replaceChannels("movie", vod);
                database.close();
                return context.getString(R.string.channels_loaded, live.size(), vod.size());
            }
        });
    }

    /** Downloads the panel's XMLTV guide into ChannelDatabase, in place of the old one. */
    public static void loadTvGuide(final Context context) {
        loadInBackground(context, new Callable<String>() {
            @Override
            public String call() throws Exception {
                List<EpgProgram> programs = programmes(download(context, "xmltv.php", ""));
                ChannelDatabase database = new ChannelDatabase(context);
                database.replaceEpg(programs);
                database.close();
                return context.getString(R.string.guide_loaded, programs.size());
            }
        });
    }

    /** Runs the work on its own thread and toasts what it returns, or why it failed. */
    private static void loadInBackground(final Context context, final Callable<String> work) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String message;
                try {
                    message = work.call();
                } catch (Exception e) {
                    message = context.getString(R.string.load_failed, e.getMessage());
                }
                final String text = message;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }

    private static String download(Context context, String script, String query) throws IOException {
        SharedPreferences login = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        URL url = new URL(buildBaseUrl("http://" + login.getString("serverUrl", "") + ":" + login.getString("serverPort", "") + "/")
                + script + "?username=" + URLEncoder.encode(login.getString("username", ""), "UTF-8")
                + "&password=" + URLEncoder.encode(login.getString("password", ""), "UTF-8") + query);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } finally {
            connection.disconnect();
        }
    }

    private static List<Channel> streams(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        List<Channel> channels = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject stream = array.getJSONObject(i);
            channels.add(new Channel(stream.getInt("stream_id"), stream.getString("name")));
        }
        return channels;
    }

    private static List<EpgProgram> programmes(String xml) throws XmlPullParserException, IOException {
        List<EpgProgram> programs = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        String channel = null, start = null, stop = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "programme".equals(parser.getName())) {
                channel = parser.getAttributeValue(null, "channel");
                start = parser.getAttributeValue(null, "start");
                stop = parser.getAttributeValue(null, "stop");
            } else if (event == XmlPullParser.START_TAG && "title".equals(parser.getName()) && channel != null) {
                programs.add(new EpgProgram(channel, parser.nextText(), start, stop));
            }
        }
        return programs;
    }
}
