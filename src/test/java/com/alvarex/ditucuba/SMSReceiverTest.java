/*
 * Runs the manifest's SMS receiver end to end by broadcasting real SMS-DELIVER PDUs and then
 * idling the main looper. Shadow content resolver cursors stand in for contacts and threads.
 * Results are read from recorded inserts, from broadcasts filtered by their event extra, from
 * posted notifications and from Storator. The same text is a plain SMS when it comes from CUBAN
 * and a protocol message when it comes from SERVICE.
 */
package com.alvarex.ditucuba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Telephony;

import com.android.internal.telephony.GsmAlphabet;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SMSReceiverTest {
    /**
     * The sender used for plain SMS in these tests.
     */
    private static final String CUBAN = "+5355512345";
    /**
     * The sender whose texts are handled as Ditu protocol messages.
     */
    private static final String SERVICE = "+34600111222";
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowContentResolver resolver;

    @Before
    public void givePhoneProviders() {
        resolver = shadowOf(app.getContentResolver());
        // By default the phone-number table is an empty cursor, so no sender counts as a known
        // contact until a test replaces it.
        resolver.setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                cursor(ContactsContract.CommonDataKinds.Phone.NUMBER));
    }

    @Test
    public void plainSms_isStoredAndNotifiedUnderTheContactsName() throws Exception {
        // The phone lookup for CUBAN returns a stubbed display name.
        resolver.setCursor(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(CUBAN)), cursor("display_name", "Ana"));
        // Stubs the thread lookup so that asking for CUBAN's thread returns 7.
        givesThreadId(CUBAN, 7);
        deliver(CUBAN, "Hola, que tal?");

        // A plain SMS goes to the inbox with its sender and text unchanged.
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        assertEquals("content://sms/inbox", insert.getUri().toString());
        assertEquals(CUBAN, insert.getContentValues().getAsString("address"));
        assertEquals("Hola, que tal?", insert.getContentValues().getAsString("body"));
        assertEquals("Ana", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        Intent sms = broadcast("received_sms");
        assertEquals("Hola, que tal?", sms.getStringExtra("body"));
        assertEquals(CUBAN, sms.getStringExtra("address"));
    }

    @Test
    public void plainSms_fromAnUnknownNumber_isTitledWithTheNumber_evenWithAFlagFromCuba() throws Exception {
        givesThreadId(CUBAN, 8);
        // The text has the protocol's body|digits shape but comes from a plain sender, so it is
        // still stored, titled and broadcast as an ordinary SMS.
        deliver(CUBAN, "hola|51234567");

        assertEquals("hola|51234567", resolver.getInsertStatements().get(0).getContentValues().getAsString("body"));
        assertEquals(CUBAN, notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(CUBAN, broadcast("received_sms").getStringExtra("address"));
        // Nothing is added to Storator's list for this message.
        assertNull(new Storator(app).retrieve_message());
    }

    @Test
    public void protocolText_isBroadcastOnBothChannels_keptInOrder_andNotified() throws Exception {
        // Each protocol text gives two broadcasts: the first carries the part before "|" as body,
        // the second the part after it as digits, so "hola|51234567" gives "hola" and "51234567".
        deliver(SERVICE, "hola|51234567");
        deliver(SERVICE, "adios|51234568");

        List<Intent> texts = broadcasts("received_ditu_message");
        assertEquals(4, texts.size());
        assertEquals("com.alvarex.ditucubacuba.event_channel_ditu_receive", texts.get(0).getAction());
        assertEquals("com.alvarex.ditucubacuba.event_channel_ditu_receive_in_message", texts.get(1).getAction());
        assertEquals("hola", texts.get(0).getStringExtra("body"));
        assertEquals("51234567", texts.get(1).getStringExtra("digits"));
        // Storator keeps the raw texts in arrival order.
        assertEquals(Arrays.asList("hola|51234567", "adios|51234568"), new Storator(app).retrieve_message());
        // Both notifications remain, so the two texts got separate slots; texts() sorts them, so
        // posting order does not matter.
        assertEquals(Arrays.asList("adios", "hola"), texts(notifications()));
        // Protocol texts are never written to the SMS provider.
        assertTrue(resolver.getInsertStatements().isEmpty());
    }

    @Test
    public void loginReply_verifiesTheApp_onlyForItsOwnUuid() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("ditu_prefs", Context.MODE_PRIVATE);
        // The app's own id, stored in the file Prefs reads.
        prefs.edit().putString("uuid", "u-42").commit();
        // A login reply is JSON whose uid names the app it is for, and a different uid must change
        // nothing.
        deliver(SERVICE, "{\"act\":\"login\",\"uid\":\"u-41\",\"msg\":\"ok|1\"}");
        assertTrue(broadcasts("app_verified").isEmpty());
        assertTrue(notifications().isEmpty());
        assertFalse(prefs.getBoolean("appIsVerified", false));

        // The matching uid sends one app_verified broadcast, sets appIsVerified and posts a
        // notification.
        deliver(SERVICE, "{\"act\":\"login\",\"uid\":\"u-42\",\"msg\":\"ok|1\"}");
        assertEquals(1, broadcasts("app_verified").size());
        assertTrue(prefs.getBoolean("appIsVerified", false));
        assertEquals("CUENTA VERIFICADA", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void mediaAndSticker_areBroadcastWithTheirFields_andNotified() throws Exception {
        // JSON keys map to extras: tpe to type, sub to subject, sdr to sender and sze to size.
        deliver(SERVICE, "{\"act\":\"media\",\"tpe\":\"image\",\"sub\":\"img|9\",\"sdr\":\"+5351234567\",\"sze\":\"2048\"}");
        Intent media = broadcast("received_ditu_media");
        assertEquals("image", media.getStringExtra("type"));
        assertEquals("img|9", media.getStringExtra("subject"));
        assertEquals("+5351234567", media.getStringExtra("sender"));
        assertEquals("2048", media.getStringExtra("size"));
        assertEquals(Arrays.asList("Imagen recibida..."), texts(notifications()));

        deliver(SERVICE, "{\"act\":\"sticker\",\"stk\":\"cat|1\",\"sdr\":\"+5351234567\"}");
        Intent sticker = broadcast("received_sticker");
        assertEquals("cat|1", sticker.getStringExtra("sticker"));
        assertEquals("+5351234567", sticker.getStringExtra("sender"));
        // One notification a sender: the sticker's takes the place of the image's.
        assertEquals(Arrays.asList("Sticker recibido..."), texts(notifications()));

        // A video is broadcast like an image, which makes a second received_ditu_media event.
        deliver(SERVICE, "{\"act\":\"media\",\"tpe\":\"video\",\"sub\":\"v|1\",\"sdr\":\"+5351234567\",\"sze\":\"1\"}");
        assertEquals(2, broadcasts("received_ditu_media").size());

        // A sender in the contacts is named by the contact, not by the service's number.
        resolver.setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                cursor(ContactsContract.CommonDataKinds.Phone.NUMBER, "+53 5123 4567"));
        resolver.setCursor(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode("+5351234567")), cursor("display_name", "Ana"));
        deliver(SERVICE, "{\"act\":\"sticker\",\"stk\":\"dog|2\",\"sdr\":\"+5351234567\"}");
        assertTrue(notifications().stream().anyMatch(n -> "Ana".equals(n.extras.getString(Notification.EXTRA_TITLE))));
    }

    @Test
    public void launches_activity_startsMainActivity() {
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // launches_activity must start MainActivity by class, and the intent it sends must build a
        // working activity.
        new DituParser(screen).launches_activity(screen);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(MainActivity.class, started).setup().get() != null);
    }

    @Test
    public void mmsAndRespondViaMessage_reachTheirComponents() {
        // Captures System.out to see what the MMS receiver prints, and restores it in finally even
        // if sending throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // Robolectric registers the manifest's receivers by action alone, so the MMS type is left off.
            app.sendBroadcast(new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("MMS RECEIVED YO"));
        // A respond-via-message request for an smsto: number must resolve to the HeadlessSMS
        // service.
        Intent respond = new Intent("android.intent.action.RESPOND_VIA_MESSAGE", Uri.parse("smsto:51234567"));
        assertEquals(HeadlessSMS.class.getName(),
                app.getPackageManager().resolveService(respond, 0).serviceInfo.name);
    }

    /**
     * Builds one column with one row per value, so no values gives an empty cursor.
     */
    private static RoboCursor cursor(String column, Object... values) {
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(column));
        Object[][] rows = new Object[values.length][];
        for (int i = 0; i < values.length; i++)
            rows[i] = new Object[]{values[i]};
        cursor.setResults(rows);
        return cursor;
    }

    private void givesThreadId(String address, long id) {
        resolver.setCursor(Telephony.Threads.CONTENT_URI.buildUpon().path("threadID")
                .appendQueryParameter("recipient", address).build(), cursor("_id", id));
    }

    // Sends an SMS-DELIVER PDU (GSM 7-bit) from an international number, as the phone does.
    private void deliver(String sender, String text) throws Exception {
        // The address field holds the digits without the plus, and its length byte counts digits,
        // not bytes.
        String digits = sender.substring(1);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[]{0x00, 0x04, (byte) digits.length(), (byte) 0x91});
        // Digits go two to a byte, low nibble first, padded with F when the count is odd: "12345"
        // becomes bytes 21 43 F5.
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2)
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        // Fixed header bytes between the sender and the text, the same in every PDU here.
        pdu.write(new byte[]{0x00, 0x00, 0x52, 0x21, 0x61, 0x01, 0x00, 0x00, 0x00});
        // stringToGsm7BitPacked puts the septet count in front of the packed text.
        pdu.write(GsmAlphabet.stringToGsm7BitPacked(text));
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION);
        intent.putExtra("pdus", new Object[]{pdu.toByteArray()});
        // getMessagesFromIntent reads the parts from "pdus" and their encoding from "format".
        intent.putExtra("format", "3gpp");
        app.sendBroadcast(intent);
        // Receivers run only when the main looper is idled, so this must happen before any
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps only intents with this "event" extra, and each must be addressed to the app's own
     * package.
     */
    private List<Intent> broadcasts(String event) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (event.equals(intent.getStringExtra("event"))) {
                assertEquals("only the app's own receivers", app.getPackageName(), intent.getPackage());
                found.add(intent);
            }
        return found;
    }

    private Intent broadcast(String event) {
        List<Intent> found = broadcasts(event);
        assertFalse("no " + event + " broadcast", found.isEmpty());
        return found.get(0);
    }

    /**
     * Sorting makes the result independent of the order in which the notifications were posted.
     */
    private static List<String> texts(List<Notification> notifications) {
        List<String> texts = new ArrayList<>();
        for (Notification notification : notifications)
            texts.add(notification.extras.getString(Notification.EXTRA_TEXT));
        texts.sort(null);
        return texts;
    }

    /**
     * Lists only notifications still posted, so one replaced under the same tag and id counts
     * once.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
