/*
 * Downloads Ditu attachments from a mailbox. It normally connects over IMAP with SSL using the
 * account saved in Prefs, and in dev mode over POP3S with fixed Params credentials. It scans every
 * INBOX message for a multipart/mixed message whose subject equals the requested one, and saves
 * each attachment part into a Ditu folder under the public Pictures directory. The result map
 * always holds "status"; on success it also holds "location", the list of saved absolute paths.
 * Outside dev mode, processed messages are flagged deleted and expunged when the folder closes.
 */
package com.alvarex.ditucuba;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;

class MailReader {
    private Context context;

    MailReader(Context context){
        this.context = context;
    }

    HashMap<String, Object> read_emails(String subject) {
        // Tells JavaMail to ignore the boundary parameter in the Content-Type header and find the
        // boundary line in the body instead.
        System.setProperty("mail.mime.multipart.ignoreexistingboundaryparameter", "true");
        HashMap<String,Object> result = new HashMap<>();
        result.put("status","failed");
        String host = Params.IMAP_HOST;
        String port = Params.IMAP_PORT;
        boolean dev_mode = Params.DEV_MODE;
        String username = Prefs.read_string(context, "email");
        String password = Prefs.read_string(context, "pass");
        if(dev_mode) {
            host = Params.POP3_HOST_DEV;
            port = Params.POP3_PORT_DEV;
            username = Params.DEV_EMAIL;
            password = Params.DEV_PASS;
        }
        Store store = null;
        Folder inbox = null;
        try {
            Properties props = new Properties();
            if(dev_mode) {
                props.put("mail.pop3s.host", host);
                props.put("mail.pop3s.port", port);
                props.put("mail.pop3.starttls.enable", "true");
            }else{
                props.setProperty("mail.store.protocol", "imap");
                props.setProperty("mail.imap.host", host);
                props.put("mail.imap.auth", "false");
                props.put("mail.imap.user",  username);
                props.put("mail.imap.port",  port);
                props.put("mail.imap.ssl.enable", "true");
            }
            Session session = Session.getDefaultInstance(props);
            // Takes an "imap" store, then replaces it with "pop3s" in dev mode to match the
            // properties set above.
            store = session.getStore("imap");
            if(dev_mode)
                store = session.getStore("pop3s");
            store.connect(host,username, password);
            inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_WRITE);
            Message[] messages = inbox.getMessages();
            List<String> attachments =new ArrayList<>();
            for(Message m : messages) {
                String r_subject = m.getSubject();
                // Only exact, case-sensitive subject matches of type multipart/mixed are read; all
                // other messages stay untouched.
                if(r_subject!=null&&r_subject.equals(subject)&&m.getContentType().contains("multipart/mixed")){
                    String location = get_public_album_storage("Ditu");
                    Multipart multipart = (Multipart) m.getContent();
                    for (int i = 0; i < multipart.getCount(); i++) {
                        BodyPart bodyPart = multipart.getBodyPart(i);
                        // The part's file name is joined to the album path as is. Containment is
                        // checked below, only for parts marked as attachments.
                        String absolute_path = location+"/"+bodyPart.getFileName();
                        File targetFile = new File(absolute_path);
                        if (Part.ATTACHMENT.equalsIgnoreCase(bodyPart.getDisposition())) {
                            // Skips a part whose canonical path would leave the album, e.g. a file
                            // name of "../x.jpg".
                            if (!is_inside_folder(location, targetFile))
                                continue;
                            try (InputStream is = bodyPart.getInputStream();
                                 FileOutputStream fs = new FileOutputStream(targetFile)) {
                                byte[] buf = new byte[4096];
                                int byt;
                                while ((byt = is.read(buf)) != -1) {
                                    fs.write(buf, 0, byt);
                                }
                            }
                            // Paths from every matching message collect in one list, so two
                            // matches return all of their files together.
                            attachments.add(targetFile.getAbsolutePath());
                            if(!dev_mode)
                                m.setFlag(Flags.Flag.DELETED, true);
                        }
                    }
                    // Success is recorded for any matching message, even one that yielded no
                    // attachment paths.
                    result.put("status","success");
                    result.put("location",attachments);
                    if(!dev_mode)
                        m.setFlag(Flags.Flag.DELETED, true);
                }
            }
            // close(true) expunges the messages flagged deleted. The finally block closes with
            // false only when the folder is still open after an error.
            inbox.close(true);
            store.close();
        }catch(Exception e){
            e.printStackTrace();
            result.put("status","failed");
        } finally {
            try {
                if (inbox != null && inbox.isOpen())
                    inbox.close(false);
                if (store != null && store.isConnected())
                    store.close();
            } catch (MessagingException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first. Appending the
     * separator stops "/Pictures/Ditu2/a" from passing as inside "/Pictures/Ditu".
     */
    private static boolean is_inside_folder(String folder, File file) throws IOException {
        String folderPath = new File(folder).getCanonicalPath();
        return file.getCanonicalPath().startsWith(folderPath + File.separator);
    }

    /**
     * Creates Pictures/Ditu when it is missing. The mkdirs result is not checked, so a folder that
     * cannot be created shows up as a write error caught in read_emails.
     */
    private String get_public_album_storage(String albumName) {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
        file.mkdirs();
        return file.getAbsolutePath();
    }
}
