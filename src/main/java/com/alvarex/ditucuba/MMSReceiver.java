/*
 * Receives MMS broadcasts and only prints a line to standard output, without reading any message
 * content.
 */
package com.alvarex.ditucuba;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MMSReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("MMS RECEIVED YO");
    }
}
