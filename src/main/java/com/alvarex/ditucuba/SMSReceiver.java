/*
 * Handles each incoming SMS broadcast by rebuilding the full text from all its parts and handing
 * the sender and text to a fresh DituParser, which parses, stores and notifies, in that order.
 */
package com.alvarex.ditucuba;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

public class SMSReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        String address = messages[0].getOriginatingAddress();
        StringBuilder parts = new StringBuilder();
        for (SmsMessage part : messages)
            parts.append(part.getMessageBody());
        String body = parts.toString();
        // A new parser is built for each broadcast, so no parser instance is shared between
        // messages.
        DituParser parser = new DituParser(context);
        parser.parse_incoming_message(address, body);
        parser.store_incoming_message(address, body);
        parser.display_notification(address, body);
    }
}
