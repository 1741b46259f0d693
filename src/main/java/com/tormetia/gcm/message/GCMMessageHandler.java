/*
 * Callback contract for code that consumes a parsed GCMMessage.
 */
package com.tormetia.gcm.message;

public interface GCMMessageHandler {
    public void handleMessage(GCMMessage message);
}
