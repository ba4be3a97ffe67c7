/*
 * Holds one outgoing IOCtrl request with no setters. UNTool.sendIOCtrlMsg passes its four values
 * unchanged to the native send call, so len is used as given and is never checked against data's
 * length.
 */
package com.meltelin.un.tool.domain;

/**
 * An IOCtrl request to a connected camera: session id, IOCtrl type and its payload.
 */
public class IOCtrlMessage {

    private int sid;
    private int type;
    private byte[] data;
    private int len;

    public IOCtrlMessage(int sid, int type, byte[] data, int len) {
        this.sid = sid;
        this.type = type;
        this.data = data;
        this.len = len;
    }

    public int getSid() {
        return sid;
    }

    public int getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }

    public int getLen() {
        return len;
    }

    @Override
    public String toString() {
        return "IOCtrlMessage{sid=" + sid + ", type=" + type + ", len=" + len + "}";
    }
}
