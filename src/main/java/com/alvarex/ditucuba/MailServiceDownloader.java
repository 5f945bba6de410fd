/*
 * Downloads email in the background each time the service is started with a request map under the
 * "messageData" extra. onStartCommand puts that map in a field and starts a ReadEmails task, which
 * copies the field when it is created. The task polls NetUtils until the mail server is reachable
 * or its retries run out, then asks MailReader for messages with the request's subject. Back on
 * the main thread, the request and the result are broadcast together to two actions within this
 * app's package, and the service then stops itself.
 */
package com.alvarex.ditucuba;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import androidx.annotation.Nullable;

import java.util.HashMap;

public class MailServiceDownloader extends Service {
    /**
     * Each start overwrites this field; a task reads it only in its own field initializer, which
     * runs right after it is set.
     */
    HashMap<String, Object> messageData;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart after the process was killed brings no intent and so no request.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Each task takes the request of its own start when it is created, for onPostExecute.
        messageData = (HashMap<String, Object>) intent.getSerializableExtra("messageData");
        new ReadEmails().execute(messageData);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopSelf();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so callers reach the service only through start intents and
        // get results back through the broadcasts.
        return null;
    }


    @SuppressLint("StaticFieldLeak")
    private class ReadEmails extends AsyncTask<HashMap<String, Object>, Void, HashMap<String, Object>> {
        /**
         * Keeps the request for onPostExecute, which receives only the download result.
         */
        private final HashMap<String, Object> messageData = MailServiceDownloader.this.messageData;

        @SafeVarargs
        @Override
        final protected HashMap<String, Object> doInBackground(HashMap<String, Object>... params) {
            // This is the same map object as the field above, because execute was passed the
            // field's value.
            final HashMap<String, Object> messageData = params[0];
            final MailReader mailReader = new MailReader(MailServiceDownloader.this);
            String message_subject = (String) messageData.get("subject");

            try {
                boolean is_nauta_reachable = NetUtils.is_nauta_reachable();
                int counter = 0;

                // Wait up to 25 retries, 2 seconds apart, for the mail server to become reachable
                while (!is_nauta_reachable && counter < 25) {
                    Thread.sleep(2000);
                    is_nauta_reachable = NetUtils.is_nauta_reachable();
                    counter++;
                }

                // If the server stays unreachable, or read_emails throws, control falls through to
                // the failure result below.
                if(is_nauta_reachable)
                    return mailReader.read_emails(message_subject);


            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("|||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||");
                System.out.println("|||||||||||||||||||||     ISSUE DOWNLOADING EMAIL     |||||||||||||||||||||||");
                System.out.println("|||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||");
            }

            // This writes to the shared request map, so on failure both "messageData" and
            // "downloadData" in the response carry "status" = "failed".
            messageData.put("status", "failed");
            return messageData;
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> downloadData) {
            final HashMap<String, Object> downloadResponse = new HashMap<>();
            downloadResponse.put("messageData", messageData);
            downloadResponse.put("downloadData", downloadData);

            Intent intent = new Intent("com.alvarex.ditucubacuba.event_channel_ditu_receive");
            // The explicit package limits delivery to receivers inside this app.
            intent.setPackage(getPackageName());
            intent.putExtra("event", "downloaded_file");
            intent.putExtra("response", downloadResponse);
            sendBroadcast(intent);

            Intent message_intent = new Intent("com.alvarex.ditucubacuba.event_channel_ditu_receive_in_message");
            message_intent.setPackage(getPackageName());
            message_intent.putExtra("event", "downloaded_file");
            message_intent.putExtra("response", downloadResponse);
            sendBroadcast(message_intent);

            // stopSelf() with no start id stops the service even if later starts are still being
            // handled.
            MailServiceDownloader.this.stopSelf();
        }

    }

}
