// Stand-in for the device's contacts provider (com.android.providers.contacts, authority
// ContactsContract.AUTHORITY), which Robolectric lacks. It holds the contacts given to addContact (the
// start command's "contact:" lines: name, starred, photo or none, hidden, phone numbers with type,
// primary and default) in an in-memory SQLite database and answers queries (projection, selection with
// args, sort order), inserts and updates from those rows: contacts, contacts/#, contacts/lookup/KEY/#,
// contacts/#/photo (also as a file), data, data/#, data/phones, data/phones/#. Like the real provider it
// needs READ_CONTACTS to read and WRITE_CONTACTS to write, and making a number the default (super
// primary) clears that flag on the contact's other numbers.
package com.android.providers.contacts;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class ContactsProvider2 extends ContentProvider {

    private static final int CONTACTS = 0, CONTACT = 1, LOOKUP = 2, PHOTO = 3, DATA = 4, DATA_ID = 5, PHONES = 6, PHONE = 7;
    /** The view each URI reads from, by match code. */
    private static final String[] VIEWS = {"contacts", "contacts", "contacts", "data", "data", "data", "phones", "phones"};
    /** Phone types by the words of a "contact:" line; other words mark the number. */
    private static final List<String> TYPES = Arrays.asList("", "home", "mobile", "work", "fax_work", "fax_home",
            "pager", "other", "callback", "car", "company_main", "isdn", "main");
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String[] paths = {"contacts", "contacts/#", "contacts/lookup/*/#", "contacts/#/photo", "data", "data/#",
                "data/phones", "data/phones/#"};
        for (int i = 0; i < paths.length; i++) MATCHER.addURI(ContactsContract.AUTHORITY, paths[i], i);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT,"
                + " sort_key TEXT COLLATE NOCASE, starred INTEGER, in_visible_group INTEGER, photo_id INTEGER,"
                + " photo_uri TEXT, photo_thumb_uri TEXT)");
        db.execSQL("CREATE TABLE data_rows (_id INTEGER PRIMARY KEY, contact_id INTEGER, raw_contact_id INTEGER,"
                + " mimetype TEXT, data1 TEXT, data2 INTEGER, data3 TEXT, is_primary INTEGER DEFAULT 0,"
                + " is_super_primary INTEGER DEFAULT 0, data15 BLOB)");
        db.execSQL("CREATE VIEW data AS SELECT d.*, c.lookup, c.display_name, c.starred, c.in_visible_group,"
                + " c.photo_id, c.photo_uri, c.photo_thumb_uri FROM data_rows d JOIN contacts c ON d.contact_id = c._id");
        db.execSQL("CREATE VIEW phones AS SELECT * FROM data WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
        return true;
    }

    /**
     * Adds one contact from the values of a "contact:" line: the name, then "starred", "photo" (a
     * generated picture) or "hidden" (not in a visible group), and the numbers, comma separated, each
     * followed by its type word (home, mobile, work, other ...; default other) and "primary" or
     * "default" (primary and super primary), e.g. "+49 30 1234 mobile default, +49 170 555 work".
     */
    public long addContact(String... values) {
        List<String> flags = Arrays.asList(values).subList(1, values.length);
        ContentValues contact = new ContentValues();
        contact.put("display_name", values[0]);
        contact.put("sort_key", values[0]);
        contact.put("starred", flags.contains("starred") ? 1 : 0);
        contact.put("in_visible_group", flags.contains("hidden") ? 0 : 1);
        long id = db.insert("contacts", null, contact);
        contact.clear();
        contact.put("lookup", "0r" + id + "-" + values[0].replaceAll("\\W", ""));
        if (flags.contains("photo")) {
            String photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id),
                    ContactsContract.Contacts.Photo.CONTENT_DIRECTORY).toString();
            contact.put("photo_id", insertData(id, Photo.CONTENT_ITEM_TYPE, null, 0, 0, photo(values[0])));
            contact.put("photo_uri", photoUri);
            contact.put("photo_thumb_uri", photoUri);
        }
        db.update("contacts", contact, "_id = ?", new String[]{String.valueOf(id)});
        for (String value : flags) {
            if (value.matches("starred|photo|hidden")) continue;
            for (String number : value.split(",")) {
                List<String> words = Arrays.asList(number.trim().split("\\s+"));
                int type = Phone.TYPE_OTHER, flag = 0, end = words.size();
                for (; end > 0 && (TYPES.contains(words.get(end - 1)) || words.get(end - 1).matches("primary|default")); end--) {
                    String word = words.get(end - 1);
                    if (TYPES.contains(word)) type = TYPES.indexOf(word);
                    else flag = word.equals("default") ? 2 : 1;
                }
                insertData(id, Phone.CONTENT_ITEM_TYPE, String.join(" ", words.subList(0, end)), type, flag, null);
            }
        }
        return id;
    }

    private long insertData(long contactId, String mimeType, String number, int type, int flag, byte[] blob) {
        ContentValues row = new ContentValues();
        row.put("contact_id", contactId);
        row.put("raw_contact_id", contactId);
        row.put("mimetype", mimeType);
        row.put("data1", number);
        row.put("data2", type);
        row.put("is_primary", flag > 0 ? 1 : 0);
        row.put("is_super_primary", flag > 1 ? 1 : 0);
        row.put("data15", blob);
        return db.insert("data_rows", null, row);
    }

    /** A contact picture: the name's first letter on a colour taken from the name. */
    private static byte[] photo(String name) {
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.HSVToColor(new float[]{Math.abs(name.hashCode()) % 360, 0.5f, 0.8f}));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(56);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(name.substring(0, 1), 48, 68, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        getContext().enforceCallingOrSelfPermission(Manifest.permission.READ_CONTACTS, null);
        Cursor cursor = select(uri, projection, selection, selectionArgs, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return cursor;
    }

    /** The rows of the URI's view that the URI (its id) and the selection name. */
    private Cursor select(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        String[] args = selectionArgs;
        // For contacts/lookup/KEY/# only the trailing id is matched and the lookup key is never
        // checked, whereas the real provider uses the key as well and falls back on it when the id
        // finds nothing.
        if (match == CONTACT || match == LOOKUP || match == DATA_ID || match == PHONE) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            args = DatabaseUtils.appendSelectionArgs(args, new String[]{uri.getLastPathSegment()});
        } else if (match == PHOTO) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id = (SELECT photo_id FROM contacts WHERE _id = ?)");
            args = DatabaseUtils.appendSelectionArgs(args, new String[]{uri.getPathSegments().get(1)});
        }
        return db.query(VIEWS[match], projection, selection, args, null, null, sortOrder);
    }

    /** Inserts a data row (a phone number when the URI is a phone one) for the raw contact in the values. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        getContext().enforceCallingOrSelfPermission(Manifest.permission.WRITE_CONTACTS, null);
        int match = match(uri);
        // Only data and data/phones take inserts here, while the real provider also inserts raw
        // contacts, whose URI this stub does not match, so such a call fails in match.
        if (match != DATA && match != PHONES) throw new UnsupportedOperationException("insert " + uri);
        ContentValues row = new ContentValues(values);
        // Each raw contact id doubles as its contact's id here, with no aggregation, while on a
        // device the provider joins raw contacts into contacts with ids of their own.
        row.put("contact_id", values.getAsLong("raw_contact_id"));
        if (match == PHONES) row.put("mimetype", Phone.CONTENT_ITEM_TYPE);
        long id = db.insert("data_rows", null, row);
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        return ContentUris.withAppendedId(uri, id);
    }

    /** Updates the contacts or data rows that the URI and selection name. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        getContext().enforceCallingOrSelfPermission(Manifest.permission.WRITE_CONTACTS, null);
        int match = match(uri);
        if (match == PHOTO) throw new UnsupportedOperationException("update " + uri);
        String table = match < DATA ? "contacts" : "data_rows";
        Cursor rows = select(uri, new String[]{"_id"}, selection, selectionArgs, null);
        int count = 0;
        while (rows.moveToNext()) {
            String[] id = {rows.getString(0)};
            if (table.equals("data_rows") && Integer.valueOf(1).equals(values.getAsInteger("is_super_primary"))) {
                db.execSQL("UPDATE data_rows SET is_primary = 0, is_super_primary = 0 WHERE _id IN (SELECT o._id"
                        + " FROM data_rows o JOIN data_rows d ON o.contact_id = d.contact_id AND o.mimetype = d.mimetype"
                        + " WHERE d._id = ?)", id);
            }
            count += db.update(table, values, "_id = ?", id);
        }
        rows.close();
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deleting always throws in this stub, while the real contacts provider deletes the
        // contacts and data rows that the URI and selection name.
        throw new UnsupportedOperationException("delete " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // No URI has a MIME type here, while the real provider returns the directory or item type
        // of its contacts, data and phones URIs.
        return null;
    }

    /** The contact's photo as a file, as for its photo URI. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (match(uri) != PHOTO) throw new FileNotFoundException(uri.toString());
        Cursor cursor = query(uri, new String[]{Photo.PHOTO}, null, null, null);
        byte[] photo = cursor.moveToFirst() ? cursor.getBlob(0) : null;
        cursor.close();
        if (photo == null) throw new FileNotFoundException(uri.toString());
        File file = new File(getContext().getCacheDir(), "contact-photo-" + uri.getPathSegments().get(1));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(photo);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match < 0) throw new IllegalArgumentException("Unknown URI " + uri);
        return match;
    }
}
