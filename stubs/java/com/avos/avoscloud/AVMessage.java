// Stand-in for the LeanCloud SDK: a realtime chat message carried by the in-process session bus.
package com.avos.avoscloud;

import java.util.List;

public class AVMessage {
    String message;
    String fromPeerId;
    List<String> toPeerIds;
    long timestamp;

    public AVMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setFromPeerId(String fromPeerId) {
        this.fromPeerId = fromPeerId;
    }

    public void setToPeerIds(List<String> toPeerIds) {
        this.toPeerIds = toPeerIds;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
