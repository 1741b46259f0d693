/*
 * Implements GCMMessageHandler, acting only on messages whose type is ASM and ignoring all other
 * types.
 */
package com.tormetia.asm.message;

import com.tormetia.gcm.message.GCMMessage;
import com.tormetia.gcm.message.GCMMessageHandler;

public class AsmGCMMessageHandler implements GCMMessageHandler {
    @Override
    public void handleMessage(GCMMessage msg) {
        if(msg.getType()==GCMMessage.GCMMessageType.ASM){
            //TODO pull new settings

        }
    }
}
