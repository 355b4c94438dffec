// Stand-in for the LeanCloud SDK: keeps one in-process chat Session per self id.
package com.avos.avoscloud;

import java.util.HashMap;
import java.util.Map;

public class SessionManager {
    static final Map<String, Session> sessions = new HashMap<String, Session>();

    public static Session getInstance(String selfId) {
        Session s = sessions.get(selfId);
        if (s == null) {
            s = new Session(selfId);
            sessions.put(selfId, s);
        }
        return s;
    }
}
