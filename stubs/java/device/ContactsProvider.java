// Stand-in for the device's contacts provider (ContactsContract): a few contacts with their phone numbers.
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * Answers Contacts (the list and one contact by id), CommonDataKinds.Phone and PhoneLookup's filter
 * URI from tables it keeps in an in-memory database. Register it under ContactsContract.AUTHORITY.
 */
public class ContactsProvider extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int CONTACT_ID = 2;
    private static final int PHONES = 3;
    private static final int PHONE_LOOKUP = 4;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URI_MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        URI_MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT_ID);
        URI_MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        URI_MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // Column names are ContactsContract's: data1 is Phone.NUMBER (and DATA), data2 Phone.TYPE,
        // data4 Phone.NORMALIZED_NUMBER.
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT, data2 INTEGER, data4 TEXT)");
        db.execSQL("CREATE VIEW phone_data AS SELECT phones._id AS _id, contact_id, data1, data2, data4, display_name"
                + " FROM phones JOIN contacts ON contacts._id = phones.contact_id");
        db.execSQL("CREATE VIEW phone_lookup AS SELECT contacts._id AS _id, display_name, data1 AS number,"
                + " data2 AS type, data4 AS normalized_number FROM phones JOIN contacts ON contacts._id = phones.contact_id");

        addContact("Anna Papadopoulou", Phone.TYPE_MOBILE, "694 123 4567", Phone.TYPE_HOME, "210 123 4567");
        addContact("Bob Miller", Phone.TYPE_WORK, "+44 20 7946 0018");
        addContact("Carla Rossi", Phone.TYPE_MOBILE, "347 555 0199");
        addContact("Nikos Georgiou", Phone.TYPE_WORK, "1002");
        return true;
    }

    // typesAndNumbers: a Phone.TYPE_* followed by its number, for each number of the contact
    private void addContact(String name, Object... typesAndNumbers) {
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        long contactId = db.insert("contacts", null, contact);
        for (int i = 0; i < typesAndNumbers.length; i += 2) {
            ContentValues phone = new ContentValues();
            phone.put(Phone.CONTACT_ID, contactId);
            phone.put(Phone.TYPE, (Integer) typesAndNumbers[i]);
            phone.put(Phone.NUMBER, (String) typesAndNumbers[i + 1]);
            phone.put(Phone.NORMALIZED_NUMBER, normalize((String) typesAndNumbers[i + 1]));
            db.insert("phones", null, phone);
        }
    }

    // a number as dialed: spaces, dashes and brackets dropped
    private static String normalize(String number) {
        return number.replaceAll("[^0-9+*#]", "");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        switch (URI_MATCHER.match(uri)) {
            case CONTACTS:
                table = "contacts";
                break;
            case CONTACT_ID:
                table = "contacts";
                selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
                break;
            case PHONES:
                table = "phone_data";
                break;
            case PHONE_LOOKUP:
                table = "phone_lookup";
                selection = DatabaseUtils.concatenateWhere(selection, "normalized_number = ?");
                // A row matches only if its normalized number is equal to the normalized lookup
                // number; the platform's contacts provider compares numbers loosely, so a number
                // with an added country code can still match there.
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{normalize(uri.getLastPathSegment())});
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // The platform provider returns the MIME type of each contacts URI; this one always
        // returns null.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Every write throws here, while the platform provider accepts inserts, updates and
        // deletes from apps holding the write-contacts permission.
        throw new UnsupportedOperationException("contacts are read only here");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("contacts are read only here");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("contacts are read only here");
    }
}
