// Stand-in for the LeanCloud SDK: decodes the in-process session bus broadcasts and calls the callbacks.
package com.avos.avoscloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Decodes the broadcasts from Session.post into the open, message, sent, failure, online and
 * offline callbacks, and drops any other type; nothing in this stub ever calls onSessionPaused,
 * onSessionResumed or onError.
 */
public abstract class AVMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Session s = SessionManager.getInstance(intent.getStringExtra("sessionId"));
        String type = intent.getStringExtra("type");
        List<String> peers = intent.getStringArrayListExtra("peerIds");
        AVMessage m = new AVMessage(intent.getStringExtra("message"));
        m.setFromPeerId(intent.getStringExtra("fromPeerId"));
        m.setToPeerIds(intent.getStringArrayListExtra("toPeerIds"));
        m.setTimestamp(intent.getLongExtra("timestamp", 0));
        if ("open".equals(type)) onSessionOpen(context, s);
        else if ("message".equals(type)) onMessage(context, s, m);
        else if ("sent".equals(type)) onMessageSent(context, s, m);
        else if ("failure".equals(type)) onMessageFailure(context, s, m);
        else if ("online".equals(type)) onStatusOnline(context, s, peers);
        else if ("offline".equals(type)) onStatusOffline(context, s, peers);
    }

    public abstract void onSessionOpen(Context context, Session session);

    public abstract void onSessionPaused(Context context, Session session);

    public abstract void onSessionResumed(Context context, Session session);

    public abstract void onMessage(Context context, Session session, AVMessage msg);

    public abstract void onMessageSent(Context context, Session session, AVMessage msg);

    public abstract void onMessageFailure(Context context, Session session, AVMessage msg);

    public abstract void onStatusOnline(Context context, Session session, List<String> peerIds);

    public abstract void onStatusOffline(Context context, Session session, List<String> peerIds);

    public abstract void onError(Context context, Session session, Throwable e);
}
