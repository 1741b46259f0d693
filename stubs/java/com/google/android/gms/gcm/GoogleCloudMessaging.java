/*
 * Stand-in for Google's GCM client (play-services-gcm), which no registry serves and whose push
 * service is gone. Only the members this SDK calls: register hands out a new registration id as
 * the service did, getMessageType reads the type a GCM message intent carries.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    /**
     * GCM's register blocks on the network and may throw IOException, whereas this stub returns at
     * once.
     */
    public String register(String... senderIds) {
        return senderIds[0] + ":" + UUID.randomUUID();
    }

    /**
     * A message without a type is a plain message.
     */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }

    public void close() {
    }
}
