/*
 * Runs MailReader and MailServiceDownloader against a GreenMail IMAPS server on loopback. Each
 * test starts a fresh server with one mailbox, points Params at it and stores the login in
 * ditu_prefs, and deliver then drops multipart mails straight into that mailbox. Results are
 * checked through the returned maps, the files under Pictures/Ditu, the mails left on the server
 * and the app's recorded broadcasts.
 */
package com.alvarex.ditucuba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.DummySSLSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * With Conscrypt off, the JDK's SSL implementation is used, and it honours the socket-factory
 * property set below.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MailTest {
    // javax.mail keeps its first default Session for the whole JVM: every test uses this one port.
    private static final int PORT = 3993;
    static {
        // The client trusts GreenMail's own certificate.
        Security.setProperty("ssl.SocketFactory.provider", DummySSLSocketFactory.class.getName());
    }
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new server and user are made for every test, so no mail carries over from one test to the
     * next.
     */
    private GreenMail server;
    private GreenMailUser user;

    @Before
    public void startMailServer() {
        // Serves IMAPS only, on loopback at the fixed PORT.
        server = new GreenMail(new ServerSetup(PORT, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS));
        server.start();
        // The address also serves as the login name, and the password matches the one stored in
        // prefs below.
        user = server.setUser("ana@localhost", "ana@localhost", "secret");
        // Params fields are plain statics read at call time, so this sends the app's IMAP host and
        // port to the local server; they stay changed for later tests in the same JVM.
        Params.IMAP_HOST = "127.0.0.1";
        Params.IMAP_PORT = String.valueOf(PORT);
        // commit writes synchronously, so the "email" and "pass" keys are in the file Prefs reads
        // before the test body starts.
        app.getSharedPreferences("ditu_prefs", Context.MODE_PRIVATE).edit()
                .putString("email", "ana@localhost").putString("pass", "secret").commit();
    }

    @After
    public void stopMailServer() {
        // Stopping frees PORT for the next test's server.
        server.stop();
    }

    @Test
    public void read_emails_savesTheAttachments_andDeletesTheMail() throws Exception {
        // Two mails with different subjects; only the one asked for may be consumed.
        deliver("img-1", "a.jpg", "b.jpg");
        deliver("other", "c.jpg");

        // The map holds "status" and "location", a list of absolute paths in attachment order.
        HashMap<String, Object> result = new MailReader(app).read_emails("img-1");

        assertEquals("success", result.get("status"));
        assertEquals(Arrays.asList(album("a.jpg").getAbsolutePath(), album("b.jpg").getAbsolutePath()), result.get("location"));
        // The saved contents equal the attachment bytes that deliver wrote.
        assertEquals("bytes of a.jpg", new String(Files.readAllBytes(album("a.jpg").toPath()), StandardCharsets.UTF_8));
        assertEquals("bytes of b.jpg", new String(Files.readAllBytes(album("b.jpg").toPath()), StandardCharsets.UTF_8));
        // The matching mail is deleted from the server, and the other one stays.
        assertEquals(1, server.getReceivedMessages().length);
        assertEquals("other", server.getReceivedMessages()[0].getSubject());
    }

    @Test
    public void read_emails_failsForAnotherSubject_andKeepsNamesInsideTheAlbum() throws Exception {
        deliver("other", "c.jpg");
        // When no mail has that subject, the result is "failed" and nothing is saved.
        assertEquals("failed", new MailReader(app).read_emails("img-1").get("status"));
        assertFalse(album("c.jpg").exists());

        // An attachment whose name steps up a directory must not be written outside the album;
        // album("../x.jpg") resolves to the Pictures folder itself.
        deliver("img-2", "../x.jpg");
        new MailReader(app).read_emails("img-2");
        assertFalse(album("../x.jpg").exists());
    }

    @Test
    public void downloader_pairsEachResultWithItsOwnRequest() throws Exception {
        deliver("img-1", "a.jpg");
        deliver("img-2", "b.jpg");
        List<Runnable> tasks = new ArrayList<>();
        // AsyncTask work is collected instead of run, so both start commands are handled before
        // any download begins.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);

        // One running service gets both starts before either task is done.
        Robolectric.buildService(MailServiceDownloader.class, request("img-1")).create().startCommand(0, 1)
                .withIntent(request("img-2")).startCommand(0, 2);
        // Runs the collected tasks on this thread, then idles the main looper so their results are
        // delivered and broadcast.
        for (Runnable task : tasks)
            task.run();
        shadowOf(Looper.getMainLooper()).idle();

        List<HashMap<String, Object>> responses = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if ("downloaded_file".equals(intent.getStringExtra("event")))
                responses.add((HashMap<String, Object>) intent.getSerializableExtra("response"));
        // Two requests give four downloaded_file broadcasts; in any order, each must pair its
        // messageData with the download for that same subject.
        assertEquals(4, responses.size());
        for (HashMap<String, Object> response : responses) {
            HashMap<String, Object> request = (HashMap<String, Object>) response.get("messageData");
            HashMap<String, Object> download = (HashMap<String, Object>) response.get("downloadData");
            // img-1 was delivered with a.jpg and img-2 with b.jpg.
            String file = request.get("subject").equals("img-1") ? "a.jpg" : "b.jpg";
            assertEquals("success", download.get("status"));
            assertEquals(Arrays.asList(album(file).getAbsolutePath()), download.get("location"));
        }
        assertTrue(album("a.jpg").exists() && album("b.jpg").exists());
    }

    @Test
    public void downloader_restartedWithoutAnIntent_stops() {
        // A null intent with the retry flag is what a restarted service receives; the service must
        // not ask to be restarted and must stop itself.
        MailServiceDownloader service = Robolectric.buildService(MailServiceDownloader.class).create().get();
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, Service.START_FLAG_RETRY, 3));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * Builds the start intent in the shape the downloader reads: a serializable map under
     * "messageData" that holds the subject.
     */
    private static Intent request(String subject) {
        HashMap<String, Object> messageData = new HashMap<>();
        messageData.put("subject", subject);
        return new Intent().putExtra("messageData", messageData);
    }

    /**
     * The Ditu folder under shadow external storage's Pictures directory, where the attachments
     * are saved.
     */
    private static File album(String name) {
        return new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Ditu"), name);
    }

    /**
     * Each attachment's content is "bytes of " plus its name, so every saved file can be matched
     * to its name.
     */
    private void deliver(String subject, String... attachments) throws Exception {
        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText("Ditu");
        multipart.addBodyPart(text);
        for (String name : attachments) {
            MimeBodyPart attachment = new MimeBodyPart();
            attachment.setContent(("bytes of " + name).getBytes(StandardCharsets.UTF_8), "application/octet-stream");
            attachment.setDisposition(MimeBodyPart.ATTACHMENT);
            attachment.setFileName(name);
            multipart.addBodyPart(attachment);
        }
        // A private session is enough to build the message, and saveChanges updates its headers
        // before delivery.
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setSubject(subject);
        message.setFrom("service@localhost");
        message.setRecipients(MimeMessage.RecipientType.TO, "ana@localhost");
        message.setContent(multipart);
        message.saveChanges();
        // Places the mail directly in the test user's mailbox without going through SMTP.
        user.deliver(message);
    }
}
