// Stand-in for the LeanCloud SDK: a chat session on an in-process bus; events reach the app's
// AVMessageReceiver as explicit broadcasts of ACTION.
package com.avos.avoscloud;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Messages reach only sessions that are open in this process, and the sender's "sent" event is
 * posted before any recipient's "message"; presence events go only to open sessions that watch
 * this selfId.
 */
public class Session {
    static final String ACTION = "com.avos.avoscloud.session.action";
    final String selfId;
    final Set<String> watched = new HashSet<String>();
    boolean open;

    Session(String selfId) {
        this.selfId = selfId;
    }

    /**
     * This stub ignores the selfId argument and keeps the id the session was created with in
     * SessionManager.getInstance.
     */
    public void open(String selfId, List<String> peerIds) {
        open = true;
        post(this, "open", null, null);
        watchPeers(peerIds);
        notifyWatchers("online");
    }

    public boolean isOpen() {
        return open;
    }

    public void close() {
        open = false;
        notifyWatchers("offline");
    }

    public void watchPeers(List<String> peerIds) {
        watched.addAll(peerIds);
        ArrayList<String> online = new ArrayList<String>();
        for (String p : peerIds) {
            Session s = SessionManager.sessions.get(p);
            if (s != null && s.open) online.add(p);
        }
        if (open && !online.isEmpty()) post(this, "online", online, null);
    }

    public void unwatchPeers(List<String> peerIds) {
        watched.removeAll(peerIds);
    }

    public void sendMessage(AVMessage msg) {
        msg.setFromPeerId(selfId);
        if (!open) {
            post(this, "failure", null, msg);
            return;
        }
        post(this, "sent", null, msg);
        for (String p : msg.toPeerIds) {
            Session s = SessionManager.sessions.get(p);
            if (s != null && s.open) post(s, "message", null, msg);
        }
    }

    private void notifyWatchers(String type) {
        for (Session s : SessionManager.sessions.values()) {
            if (s != this && s.open && s.watched.contains(selfId)) {
                post(s, type, new ArrayList<String>(Collections.singletonList(selfId)), null);
            }
        }
    }

    private static void post(Session to, String type, ArrayList<String> peers, AVMessage msg) {
        Context c = AVOSCloud.applicationContext;
        Intent i = new Intent(ACTION).setPackage(c.getPackageName()).putExtra("type", type)
                .putExtra("sessionId", to.selfId).putStringArrayListExtra("peerIds", peers);
        if (msg != null) {
            i.putExtra("message", msg.message).putExtra("fromPeerId", msg.fromPeerId)
                    .putStringArrayListExtra("toPeerIds", new ArrayList<String>(msg.toPeerIds))
                    .putExtra("timestamp", msg.timestamp);
        }
        c.sendBroadcast(i);
    }
}
