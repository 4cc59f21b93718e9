/*
 * Boots MainActivity under Robolectric, with a fixed WebView package and a ContactsProvider
 * registered first. Each call posts a JSON message through the bridge's JavaScript interface,
 * waits for the bridge thread and then the main looper, and parses the JavaScript the bridge
 * evaluated in reply. Calls must go post, then settle, then reply, because only the last evaluated
 * script is kept. Permission answers are given by granting on the shadow application and then
 * delivering the result to the activity by hand.
 */
package com.tellavio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.WindowManager;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import host.ContactsProvider;
import host.WebViewPackage;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// Starts MainActivity with the real Capacitor bridge and calls the plug-ins as the web layer does.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The add call must request exactly these two permissions, in this order; addAnswering
     * compares them element by element.
     */
    private static final String[] CONTACTS = { Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS };

    private MainActivity activity;
    private WebView webView;
    /**
     * Raised before each post, so the first call in a test sends id 1 and reply can check that the
     * script it reads answers that call.
     */
    private int callbackId;

    @Before
    public void start() {
        // This must come before building the activity, because the bridge reads the WebView
        // version while onCreate runs; the provider is registered under the real Contacts
        // authority so the plug-in's queries reach it.
        WebViewPackage.install();
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // setup() runs create, start and resume, so the plug-ins are registered and the bridge
        // exists before any test posts.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    private void post(String plugin, String method, String options) {
        // The options text is spliced in raw and must be a JSON object; org.json accepts the
        // single quotes used throughout.
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage("{'type':'message','callbackId':'" + ++callbackId + "','pluginId':'" + plugin
            + "','methodName':'" + method + "','options':" + options + "}");
    }

    // Waits for the plug-in thread, then runs the UI thread.
    private void settle() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // Tasks on the bridge thread run in order, so when this latch falls the call posted before
        // it has been handled; idling the main looper then runs UI-thread work such as evaluating
        // the reply and requesting permissions.
        activity.getBridge().execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // What the bridge sent the web layer for the last call.
    private JSObject reply() throws Exception {
        settle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        String prefix = "window.Capacitor.fromNative(";
        assertTrue(js, js.startsWith(prefix));
        // The reply looks like window.Capacitor.fromNative({...}); dropping the prefix and the
        // final ")" leaves the JSON object.
        JSObject reply = new JSObject(js.substring(prefix.length(), js.length() - 1));
        // This fails if the last script answers an earlier call, for example when the plug-in has
        // not replied yet.
        assertEquals(String.valueOf(callbackId), reply.getString("callbackId"));
        return reply;
    }

    private JSObject call(String plugin, String method, String options) throws Exception {
        post(plugin, method, options);
        JSObject reply = reply();
        assertTrue(reply.toString(), reply.getBoolean("success"));
        // A call that resolves with no data gives an empty object here instead of null.
        return reply.getJSObject("data", new JSObject());
    }

    private String error(JSObject reply) throws Exception {
        assertFalse(reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    private void grantContacts() {
        shadowOf(activity.getApplication()).grantPermissions(CONTACTS);
    }

    // The web layer asks add; the system dialog comes up and the user answers.
    private JSObject addAnswering(int answer, String options) throws Exception {
        post("PhoneContacts", "add", options);
        settle();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(CONTACTS), Arrays.asList(request.requestedPermissions));
        // The grant must be recorded before the result is delivered, because the plug-in checks
        // the permission state again when the answer arrives.
        if (answer == PackageManager.PERMISSION_GRANTED) grantContacts();
        activity.onRequestPermissionsResult(request.requestCode, CONTACTS, new int[] { answer, answer });
        return reply();
    }

    @Test
    public void statusReportsTheContactsPermission() throws Exception {
        assertFalse(call("PhoneContacts", "status", "{}").getBoolean("granted"));
        grantContacts();
        assertTrue(call("PhoneContacts", "status", "{}").getBoolean("granted"));
    }

    @Test
    public void hasNamesKnownNumbersInOrderAndLooksUpTwentyAtMost() throws Exception {
        // Without the permission, has still succeeds, reporting granted false and no names rather
        // than an error.
        JSObject denied = call("PhoneContacts", "has", "{'numbers':['+1 415 555 0132']}");
        assertFalse(denied.getBoolean("granted"));
        assertFalse(denied.has("names"));

        grantContacts();
        call("PhoneContacts", "add", "{'given':'Ada','family':'Lovelace','phone':'+1 415 555 0132'}");
        call("PhoneContacts", "add", "{'company':'Northline Crew Desk','phone':'+44 20 7946 0018'}");
        StringBuilder numbers = new StringBuilder("['(415) 555-0132','+1 212 555 0199','+44 20 7946 0018'");
        // Three numbers plus 22 copies make 25, while the reply holds 20; index 19 is one of the
        // copies. "(415) 555-0132" is expected to match the contact saved as "+1 415 555 0132",
        // and the unknown number at index 1 gives null.
        for (int i = 0; i < 22; i++) numbers.append(",'+1 415 555 0132'");
        JSObject r = call("PhoneContacts", "has", "{'numbers':" + numbers + "]}");
        assertTrue(r.getBoolean("granted"));
        JSONArray names = r.getJSONArray("names");
        assertEquals(20, names.length());
        assertEquals("Ada Lovelace", names.getString(0));
        assertTrue(names.isNull(1));
        assertEquals("Northline Crew Desk", names.getString(2));
        assertEquals("Ada Lovelace", names.getString(19));
    }

    @Test
    public void addAsksOnceThenSavesAndNeverDuplicates() throws Exception {
        // The number has spaces around it, yet the later lookup by "01614960734" still finds the
        // contact.
        String grace = "{'given':'Grace','family':'Hopper','company':'Navy','phone':' 0161 496 0734 '}";
        JSObject added = addAnswering(PackageManager.PERMISSION_GRANTED, grace);
        assertTrue(added.toString(), added.getJSObject("data").getBoolean("added"));
        // A fresh save reports added true and gives no name.
        assertFalse(added.getJSObject("data").has("name"));

        assertEquals("Grace Hopper", call("PhoneContacts", "has", "{'numbers':['01614960734']}").getJSONArray("names").getString(0));
        // Adding the same number again saves nothing and returns the name already on the phone.
        JSObject again = call("PhoneContacts", "add", grace);
        assertFalse(again.getBoolean("added"));
        assertEquals("Grace Hopper", again.getString("name"));
    }

    @Test
    public void addRejectsARefusedPermissionAndAnEmptyNumber() throws Exception {
        JSObject refused = addAnswering(PackageManager.PERMISSION_DENIED, "{'given':'Ada','phone':'+1 415 555 0132'}");
        // A refused request rejects the call with this exact message rather than resolving.
        assertEquals("The app needs your OK to add contacts: allow Contacts in the phone's settings for the app.", error(refused));

        grantContacts();
        // With the permission granted, a number of only spaces is still rejected.
        post("PhoneContacts", "add", "{'given':'Ada','phone':'  '}");
        assertEquals("No number to add.", error(reply()));
    }

    @Test
    public void secureSetsAndClearsFlagSecure() throws Exception {
        call("PrivacyScreen", "secure", "{'on':true}");
        // FLAG_SECURE is tested as a single bit, because the window holds other flags too.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        call("PrivacyScreen", "secure", "{'on':false}");
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void syncHoldsTheForegroundUntilStopped() throws Exception {
        call("Sync", "start", "{}");
        // Robolectric records the start Intent but does not create the service, so the test builds
        // it from that Intent.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(SyncService.class.getName(), started.getComponent().getClassName());

        ServiceController<SyncService> controller = Robolectric.buildService(SyncService.class, started).create();
        SyncService service = controller.get();
        // START_NOT_STICKY means the system will not restart the service after killing it.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(started, 0, 1));
        Notification note = shadowOf(service).getLastForegroundNotification();
        assertEquals("sync", note.getChannelId());
        assertEquals("Syncing your schedule", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("com.tellavio.app:mipmap/ic_launcher_monochrome", service.getResources().getResourceName(note.getSmallIcon().getResId()));
        assertTrue((note.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Tapping the notification must open MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());

        call("Sync", "stop", "{}");
        assertEquals(SyncService.class.getName(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        // Destroying the service must leave the foreground and remove its notification, which the
        // next two checks confirm.
        controller.destroy();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }
}
