// Stand-in for the phone's Contacts provider, which Robolectric lacks: it keeps the raw contacts and
// data rows that applyBatch inserts and answers PhoneLookup with the display name a phone forms
// (given and family name; else company; else the number), matching numbers loosely.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ContactsProvider extends ContentProvider {
    private final List<ContentValues> rows = new ArrayList<>();
    private long rawContacts;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Raw contacts are only counted here, never stored, unlike the real Contacts provider.
        if (uri.equals(RawContacts.CONTENT_URI)) return ContentUris.withAppendedId(uri, ++rawContacts);
        rows.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Any URI is answered as a PhoneLookup with one name column; projection, selection and
        // sort order are ignored, unlike the real provider.
        MatrixCursor cursor = new MatrixCursor(new String[] { PhoneLookup.DISPLAY_NAME });
        for (ContentValues row : rows) {
            String number = row.getAsString(Phone.NUMBER);
            if (Phone.CONTENT_ITEM_TYPE.equals(row.getAsString(Data.MIMETYPE)) && PhoneNumberUtils.compare(uri.getLastPathSegment(), number)) {
                cursor.addRow(new Object[] { displayName(row.getAsLong(Data.RAW_CONTACT_ID), number) });
            }
        }
        return cursor;
    }

    private String displayName(long rawContact, String number) {
        String name = "";
        String company = "";
        for (ContentValues row : rows) {
            if (row.getAsLong(Data.RAW_CONTACT_ID) != rawContact) continue;
            String type = row.getAsString(Data.MIMETYPE);
            if (StructuredName.CONTENT_ITEM_TYPE.equals(type)) {
                name = (Objects.toString(row.getAsString(StructuredName.GIVEN_NAME), "") + " "
                    + Objects.toString(row.getAsString(StructuredName.FAMILY_NAME), "")).trim();
            } else if (Organization.CONTENT_ITEM_TYPE.equals(type)) {
                company = row.getAsString(Organization.COMPANY);
            }
        }
        return !name.isEmpty() ? name : !company.isEmpty() ? company : number;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Nothing is updated or deleted here; the real provider applies both.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
