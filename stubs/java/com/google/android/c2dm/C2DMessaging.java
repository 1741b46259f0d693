/*
 * Stand-in for Google's C2DM client library, which no registry serves and whose push service is
 * gone. Only the members this SDK calls. register hands the app a new registration id the way the
 * push service did: a REGISTRATION intent to the app's C2DM service (declared in its manifest).
 */
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class C2DMessaging {
    public static final String REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";

    /**
     * C2DM's register waits for the push service, whereas this stub makes the id itself and never
     * reports an error.
     */
    public static void register(Context context, String senderId) {
        Intent registration = new Intent(REGISTRATION_ACTION).setPackage(context.getPackageName());
        registration.putExtra("registration_id", senderId + ":" + UUID.randomUUID());
        context.startService(registration);
    }

    public static void unregister(Context context) {
        Intent registration = new Intent(REGISTRATION_ACTION).setPackage(context.getPackageName());
        registration.putExtra("unregistered", context.getPackageName());
        context.startService(registration);
    }
}
