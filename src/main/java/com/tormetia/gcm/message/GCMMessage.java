/*
 * Parses a GCM message whose JSON wraps its content under a key naming the type, such as aem or
 * compliance. The constructor lets handleMessageType pick the type and unwrap the inner object,
 * then reads id and action from it. For {"aem":{"id":5,"action":"x"}} the result is type AEM, id 5
 * and action x.
 */
package com.tormetia.gcm.message;

import android.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMMessage {

    public enum GCMMessageType {
        AEM, CUSTOM, ASM, FOLLOW_ME, COMPLIANCE
    }

    private static final String TAG = "GCMMessage";

    private GCMMessageType type;
    private String action;
    private long id;

    /**
     * Inner, non-static class, so it is created through a GCMMessage instance, as
     * handleMessageType does.
     */
    public class UnknownGCMMessageTypeException extends Exception {
        public UnknownGCMMessageTypeException(String type) {
            super("Got unknown GCMMessageType " + type);
        }
    }

    public GCMMessage(String json) throws UnknownGCMMessageTypeException, JSONException {
        Log.i(TAG, "parsing message " + json);
        JSONObject message = new JSONObject(json);
        message = handleMessageType(message);

        // optLong and optString give 0 and an empty string when the inner object lacks the key.
        id = message.optLong("id");
        action = message.optString("action");
    }

    // Reads the type key of the wrapper and returns the message nested under it.
    private JSONObject handleMessageType(JSONObject messageWrapper) throws UnknownGCMMessageTypeException {
        JSONObject message = null;
        String key = null;

        // Every top-level key is checked: any key outside the five known names throws, and when
        // several known keys are present, the last one iterated sets the type and message.
        Iterator<String> iterator = messageWrapper.keys();
        while (iterator.hasNext() && (key = iterator.next()) != null) {
            if (key.equals("aem")) {
                message = messageWrapper.optJSONObject("aem");
                this.type = GCMMessageType.AEM;
            } else if (key.equals("asm")) {
                message = messageWrapper.optJSONObject("asm");
                this.type = GCMMessageType.ASM;
            } else if (key.equals("followMe")) {
                message = messageWrapper.optJSONObject("followMe");
                this.type = GCMMessageType.FOLLOW_ME;
            } else if (key.equals("custom")) {
                message = messageWrapper.optJSONObject("custom");
                this.type = GCMMessageType.CUSTOM;
            } else if (key.equals("compliance")) {
                message = messageWrapper.optJSONObject("compliance");
                this.type = GCMMessageType.COMPLIANCE;
            } else {
                // For {"foo":{}} this throws with the message Got unknown GCMMessageType foo.
                throw new UnknownGCMMessageTypeException(key);
            }
        }

        return message;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public GCMMessageType getType() {
        return type;
    }

    public void setType(GCMMessageType type) {
        this.type = type;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

}
