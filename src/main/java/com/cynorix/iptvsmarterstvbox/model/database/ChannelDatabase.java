/*
 * Keeps the panel's live channels, VOD and TV guide in a SQLite file with two tables. The loaders
 * in AppUtils download on a worker thread, then call replaceChannels or replaceEpg. Each of those
 * deletes and reinserts in one transaction, so an exception partway through rolls back to the old
 * rows. ChannelListAdapter reads the live rows through getChannels, and every caller makes its own
 * instance and closes it after use.
 */
package com.cynorix.iptvsmarterstvbox.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cynorix.iptvsmarterstvbox.model.Channel;
import com.cynorix.iptvsmarterstvbox.model.EpgProgram;

import java.util.ArrayList;
import java.util.List;

/** The channels, VOD and TV guide downloaded from the panel. */
public class ChannelDatabase extends SQLiteOpenHelper {

    public ChannelDatabase(Context context) {
        // SQLiteOpenHelper calls onCreate on the first open of channels.db, and calls onUpgrade
        // only when this version number is raised.
        super(context, "channels.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Neither table has a key, so a stream id the panel sends twice is stored twice; the type
        // column ("live" or "movie") keeps both kinds in one table.
        db.execSQL("CREATE TABLE channels (stream_id INTEGER, name TEXT, type TEXT)");
        db.execSQL("CREATE TABLE epg (channel_id TEXT, title TEXT, start TEXT, stop TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Replaces the stored channels of that type ("live" or "movie") with these. */
    public void replaceChannels(String type, List<Channel> channels) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Only rows of this type are deleted, so loading "live" leaves the stored "movie" rows
            // in place.
            db.delete("channels", "type = ?", new String[]{type});
            for (Channel channel : channels) {
                ContentValues values = new ContentValues();
                values.put("stream_id", channel.getStreamId());
                values.put("name", channel.getName());
                values.put("type", type);
                db.insert("channels", null, values);
            }
            // Without this mark, endTransaction undoes the delete and the inserts.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<Channel> getChannels(String type) {
        List<Channel> channels = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("channels", new String[]{"stream_id", "name"},
                "type = ?", new String[]{type}, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                channels.add(new Channel(cursor.getInt(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return channels;
    }

    /** Replaces the stored TV guide with these programmes. */
    public void replaceEpg(List<EpgProgram> programs) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The null where clause removes every programme of the old guide.
            db.delete("epg", null, null);
            for (EpgProgram program : programs) {
                ContentValues values = new ContentValues();
                values.put("channel_id", program.getChannelId());
                values.put("title", program.getTitle());
                values.put("start", program.getStart());
                values.put("stop", program.getStop());
                db.insert("epg", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
