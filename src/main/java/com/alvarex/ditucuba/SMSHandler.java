/*
 * Wraps the system SMS content provider for one context: store_sms writes a message row into a
 * chosen folder, and getOrCreateThreadIdInternal fetches the conversation id for an address.
 */
package com.alvarex.ditucuba;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;

class SMSHandler {
    private Context context;

    SMSHandler(Context context) {
        this.context = context;
    }

    void store_sms(String address, String body, String read, String date, String folder, String type) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, address);
        values.put(Telephony.Sms.BODY, body);
        values.put(Telephony.Sms.READ, read);
        values.put(Telephony.Sms.DATE, date);
        values.put(Telephony.Sms.TYPE, type);
        context.getContentResolver().insert(Uri.parse("content://sms/" + folder), values);
    }

    long getOrCreateThreadIdInternal(String address) {
        return Telephony.Threads.getOrCreateThreadId(context, address);
    }
}
