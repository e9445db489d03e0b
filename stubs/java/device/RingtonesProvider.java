// Stand-in for the device's media store (MediaStore.Audio.Media): the sounds RingtoneManager lists.
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Locale;

/**
 * Answers MediaStore.Audio.Media of the internal and external volumes from a table it keeps in an
 * in-memory database: the internal volume holds a few system sounds, the external one none.
 * Register it under MediaStore.AUTHORITY.
 */
public class RingtonesProvider extends ContentProvider {

    private static final int AUDIO = 1;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URI_MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/media", AUDIO);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, volume TEXT, title TEXT, title_key TEXT,"
                + " mime_type TEXT, duration INTEGER, is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER)");

        addSound("Atria", 4800, true, false, false);
        addSound("Callisto", 6200, true, false, false);
        addSound("Dione", 5400, true, false, false);
        addSound("Ganymede", 7100, true, false, false);
        addSound("Adara", 900, false, true, false);
        addSound("Argon", 8300, false, false, true);
        return true;
    }

    private void addSound(String title, int durationMs, boolean ringtone, boolean notification, boolean alarm) {
        ContentValues sound = new ContentValues();
        sound.put("volume", MediaStore.VOLUME_INTERNAL);
        sound.put(MediaStore.Audio.Media.TITLE, title);
        // RingtoneManager sorts its rows by title_key
        sound.put(MediaStore.Audio.Media.TITLE_KEY, title.toLowerCase(Locale.ROOT));
        sound.put(MediaStore.Audio.Media.MIME_TYPE, "audio/ogg");
        sound.put(MediaStore.Audio.Media.DURATION, durationMs);
        sound.put(MediaStore.Audio.Media.IS_RINGTONE, ringtone ? 1 : 0);
        sound.put(MediaStore.Audio.Media.IS_NOTIFICATION, notification ? 1 : 0);
        sound.put(MediaStore.Audio.Media.IS_ALARM, alarm ? 1 : 0);
        db.insert("audio", null, sound);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (URI_MATCHER.match(uri) != AUDIO) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // the first path segment names the volume: internal or external
        selection = DatabaseUtils.concatenateWhere(selection, "volume = ?");
        selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getPathSegments().get(0)});
        return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // MediaStore returns the MIME type for a media URI; this one always returns null.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes throw here, while MediaStore accepts new audio entries on a writable volume.
        throw new UnsupportedOperationException("media are read only here");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("media are read only here");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("media are read only here");
    }
}
