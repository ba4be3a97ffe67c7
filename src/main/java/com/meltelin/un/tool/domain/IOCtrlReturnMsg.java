/*
 * Carries each reply that UNTool passes to its listener; the type decides how the rest is read.
 * For replies UNTool makes itself, sid is -1 and data may be null with len 0, so a listener must
 * check data before reading it.
 */
package com.meltelin.un.tool.domain;

/**
 * What UNTool hands to its listener: the reply type (12322 search, 12289 connected, 12290 connect
 * failed, 2468 tool shut down, or a raw IOCtrl type such as 41013), the session id and the payload.
 */
public class IOCtrlReturnMsg {

    private int type;
    private int sid;
    private byte[] data;
    private int len;

    public IOCtrlReturnMsg(int type, int sid, byte[] data, int len) {
        this.type = type;
        this.sid = sid;
        this.data = data;
        this.len = len;
    }

    /**
     * UNTool.receive switches on this value to route a reply to a video view, the search buffer or
     * the listener.
     */
    public int getIOCTRLType() {
        return type;
    }

    public int getSid() {
        return sid;
    }

    public byte[] getData() {
        return data;
    }

    public int getLen() {
        return len;
    }

    @Override
    public String toString() {
        return "IOCtrlReturnMsg{type=" + type + ", sid=" + sid + ", len=" + len + "}";
    }
}
