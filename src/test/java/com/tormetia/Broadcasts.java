/*
 * Registers a receiver on the application for one action and returns a list that fills with each
 * broadcast's NOTIFICATION_COMPLETED_MESSAGE extra in arrival order. An intent without that extra
 * adds null.
 */
package com.tormetia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tormetia.manage.api.MokiManage;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * Collects the completion messages of one of the SDK's broadcasts.
 */
public class Broadcasts {

    public static List<String> messages(String action) {
        // The list must be final because the anonymous receiver writes to it. Callers read it
        // after the broadcasts are delivered, and the receiver stays registered for the rest of
        // the test.
        final List<String> messages = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getStringExtra(MokiManage.NOTIFICATION_COMPLETED_MESSAGE));
            }
        }, new IntentFilter(action));
        return messages;
    }
}
