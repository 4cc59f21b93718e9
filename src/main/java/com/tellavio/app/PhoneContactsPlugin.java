/*
 * Gives the web layer access to the device Contacts through three calls: a permission check, a
 * name lookup for a batch of phone numbers, and a save that inserts a new contact unless the
 * number already matches one. Both the lookup and the save go through nameFor, which queries the
 * provider's phone-lookup filter and returns the first display name or null. Only add can bring up
 * the system permission dialog. The call then resumes in addAfterAsk, which checks the permission
 * again before saving. The class keeps no fields of its own, so no state carries between calls.
 */
package com.tellavio.app;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;

// Lookup + quick-save against the device Contacts. Lookup is offline and
// silent; the contacts permission is only ASKED when the first Add is tapped.
@CapacitorPlugin(
    name = "PhoneContacts",
    permissions = { @Permission(alias = "contacts", strings = { Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS }) }
)
public class PhoneContactsPlugin extends Plugin {

    // { granted }
    @PluginMethod
    public void status(PluginCall call) {
        JSObject r = new JSObject();
        r.put("granted", getPermissionState("contacts") == PermissionState.GRANTED);
        call.resolve(r);
    }

    // { numbers: [...] } → { granted, names: [name|null, ...] } — positionally
    // aligned; null = not in contacts. NEVER prompts for permission.
    @PluginMethod
    public void has(PluginCall call) {
        JSObject r = new JSObject();
        if (getPermissionState("contacts") != PermissionState.GRANTED) {
            r.put("granted", false);
            call.resolve(r);
            return;
        }
        // A missing "numbers" key becomes an empty array, so the call resolves with granted true
        // and an empty names list.
        JSArray nums = call.getArray("numbers", new JSArray());
        JSArray names = new JSArray();
        try {
            // At most the first 20 numbers are looked up, so for longer inputs names is shorter
            // than numbers. If any single query throws, the whole call is rejected instead of
            // returning partial names.
            for (int i = 0; i < nums.length() && i < 20; i++) {
                names.put(nameFor(nums.getString(i)));
            }
        } catch (Exception e) {
            call.reject("Couldn't read your contacts.");
            return;
        }
        r.put("granted", true);
        r.put("names", names);
        call.resolve(r);
    }

    // { given, family, company, phone } → { added, name } — the first tap asks
    // for the contacts permission (system dialog), then saves.
    @PluginMethod
    public void add(PluginCall call) {
        if (getPermissionState("contacts") != PermissionState.GRANTED) {
            requestPermissionForAlias("contacts", call, "addAfterAsk");
            return;
        }
        save(call);
    }

    // The string "addAfterAsk" passed to requestPermissionForAlias must match this method's name.
    // After the dialog closes, Capacitor calls it with the original call, so the given, family,
    // company and phone arguments are still available.
    @PermissionCallback
    private void addAfterAsk(PluginCall call) {
        if (getPermissionState("contacts") != PermissionState.GRANTED) {
            call.reject("The app needs your OK to add contacts: allow Contacts in the phone's settings for the app.");
            return;
        }
        save(call);
    }

    private void save(PluginCall call) {
        String given = call.getString("given", "");
        String family = call.getString("family", "");
        String company = call.getString("company", "");
        String phone = call.getString("phone", "");
        // A blank or whitespace-only number is rejected before any lookup or insert is made.
        if (phone == null || phone.trim().isEmpty()) {
            call.reject("No number to add.");
            return;
        }
        JSObject r = new JSObject();
        // Prevents duplicates by going through the provider's phone lookup, not by exact string
        // equality. For example, if the number already belongs to "Ana", the call resolves with
        // added false and name "Ana", and nothing is written.
        String existing = nameFor(phone);
        if (existing != null) {
            // Already saved — don't duplicate.
            r.put("added", false);
            r.put("name", existing);
            call.resolve(r);
            return;
        }

        // Each later insert uses withValueBackReference(RAW_CONTACT_ID, 0) to take the row ID
        // produced by operation index 0. The raw contact insert must therefore stay first in the
        // list. Null account type and name create the contact with no account attached.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
            .withValue(RawContacts.ACCOUNT_TYPE, null)
            .withValue(RawContacts.ACCOUNT_NAME, null)
            .build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
            .withValueBackReference(Data.RAW_CONTACT_ID, 0)
            .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
            .withValue(StructuredName.GIVEN_NAME, given)
            .withValue(StructuredName.FAMILY_NAME, family)
            .build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
            .withValueBackReference(Data.RAW_CONTACT_ID, 0)
            .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
            .withValue(Phone.NUMBER, phone.trim())
            .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
            .build());
        // The organization row is added only when a company is given. The name row is always
        // written, even when given and family are both empty strings.
        if (company != null && !company.isEmpty()) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
                .withValue(Organization.COMPANY, company)
                .build());
        }
        try {
            // Any failure while applying the batch rejects the call. A successful save resolves
            // with added true and no name field.
            getContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            call.reject("Couldn't add the contact.");
            return;
        }
        r.put("added", true);
        call.resolve(r);
    }

    private String nameFor(String number) {
        // A blank number returns null without running a query. Uri.encode keeps characters such as
        // "+" or spaces intact inside the path segment. The cursor is closed by
        // try-with-resources, and exceptions from the query are passed up to the caller.
        if (number == null || number.trim().isEmpty()) return null;
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number.trim()));
        try (Cursor c = getContext().getContentResolver().query(uri, new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null)) {
            if (c != null && c.moveToFirst()) return c.getString(0);
        }
        return null;
    }
}
