/*
 * Holds one camera's identity and link state, and only sid and state can change after
 * construction. ShowVideoActivity reads sid from StartActivity.unDevice to start and stop its
 * stream.
 */
package com.meltelin.un.tool.domain;

/**
 * A camera found on the LAN: its UID, password, session id (from the connect reply), address and
 * state (2 = connected).
 */
public class UNDevice {

    private String uid;
    private String password;
    private int sid;
    private String ip;
    private int port;
    private int state;

    public UNDevice(String uid, String password, int sid, String ip, int port, int state) {
        this.uid = uid;
        this.password = password;
        this.sid = sid;
        this.ip = ip;
        this.port = port;
        this.state = state;
    }

    public String getUid() {
        return uid;
    }

    public String getPassword() {
        return password;
    }

    public int getSid() {
        return sid;
    }

    /**
     * ShowVideoActivity passes getSid() unchanged to UNTool's video calls, so this value selects
     * which session's frames are shown.
     */
    public void setSid(int sid) {
        this.sid = sid;
    }

    public void setState(int state) {
        this.state = state;
    }

    @Override
    public String toString() {
        // The password is left out, so logging this object does not print it.
        return "UNDevice{uid=" + uid + ", sid=" + sid + ", ip=" + ip + ", port=" + port
                + ", state=" + state + "}";
    }
}
