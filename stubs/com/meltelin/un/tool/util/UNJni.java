package com.meltelin.un.tool.util;

import com.meltelin.un.tool.domain.IOCtrlReturnMsg;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Stand-in for the SDK's JNI bridge to its native network library, which can't be had here. It
 * does the camera link in Java over UDP to the device side of the stand-in camera
 * (stubs/standin/CameraLink) on 127.0.0.1, port from the system property un.link.port (default
 * 18255).
 *
 * Every datagram, both ways: int magic "UNLK", int type, int sid, int len, then len bytes (ints
 * big-endian). Types: 1 search, 2 connect (data "uid\0password"), 3 disconnect, 4 video start,
 * 5 video stop, 6 video frame (data = one JPEG); device replies 12322 (data = one LanSearchInfo
 * record), 12289 connected (sid = new session), 12290 connect failed; any other type is an IOCtrl
 * (41012 asks, 41013 answers with an AW_cdr_net_config).
 */
public class UNJni {

    public static final int MAGIC = 0x554E4C4B;
    public static final int LINK_SEARCH = 1;
    public static final int LINK_CONNECT = 2;
    public static final int LINK_DISCONNECT = 3;
    public static final int LINK_VIDEO_START = 4;
    public static final int LINK_VIDEO_STOP = 5;
    public static final int LINK_VIDEO_FRAME = 6;

    private static DatagramSocket socket;
    private static InetSocketAddress device;

    /** Opens the client's socket: 0 when opened now, 1 when already open, -1 on failure. */
    public static synchronized int jni_initNetClient() {
        if (socket != null && !socket.isClosed()) {
            return 1;
        }
        try {
            InetAddress local = InetAddress.getByName("127.0.0.1");
            socket = new DatagramSocket(new InetSocketAddress(local, 0));
            socket.setSoTimeout(100);
            device = new InetSocketAddress(local, Integer.getInteger("un.link.port", 18255));
            return 0;
        } catch (IOException e) {
            socket = null;
            return -1;
        }
    }

    public static synchronized int jni_deInitNetClient() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
        return 0;
    }

    public static int jni_disConnectDevice(int sid) {
        return send(LINK_DISCONNECT, sid, null, 0);
    }

    public static int jni_searchDevice() {
        return send(LINK_SEARCH, -1, null, 0);
    }

    public static int jni_connectDevice(String uid, String password) {
        byte[] data = (uid + "\0" + password).getBytes(Charset.forName("UTF-8"));
        return send(LINK_CONNECT, -1, data, data.length);
    }

    public static int jni_sendIOCtrl(int sid, int type, byte[] data, int len) {
        return send(type, sid, data, len);
    }

    public static int jni_startVideo(int sid) {
        return send(LINK_VIDEO_START, sid, null, 0);
    }

    public static int jni_stopVideo(int sid) {
        return send(LINK_VIDEO_STOP, sid, null, 0);
    }

    /** Waits up to 100 ms for one datagram from the device; null when none came or the client is closed. */
    public static IOCtrlReturnMsg jni_recvMsg() {
        DatagramSocket s;
        synchronized (UNJni.class) {
            s = socket;
        }
        if (s == null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
            return null;
        }
        byte[] buf = new byte[65536];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        try {
            s.receive(p);
        } catch (SocketTimeoutException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
        ByteBuffer b = ByteBuffer.wrap(buf, 0, p.getLength());
        if (p.getLength() < 16 || b.getInt() != MAGIC) {
            return null;
        }
        int type = b.getInt();
        int sid = b.getInt();
        int len = Math.min(b.getInt(), b.remaining());
        byte[] data = new byte[len];
        b.get(data);
        return new IOCtrlReturnMsg(type, sid, data, len);
    }

    private static int send(int type, int sid, byte[] data, int len) {
        DatagramSocket s;
        InetSocketAddress to;
        synchronized (UNJni.class) {
            s = socket;
            to = device;
        }
        if (s == null) {
            return -1;
        }
        ByteBuffer b = ByteBuffer.allocate(16 + len);
        b.putInt(MAGIC).putInt(type).putInt(sid).putInt(len);
        if (len > 0) {
            b.put(data, 0, len);
        }
        try {
            s.send(new DatagramPacket(b.array(), b.position(), to));
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }
}
