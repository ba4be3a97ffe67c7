package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Stand-in for the camera's LAN link: the device side of the SDK's link (what its native library
 * talks to), over UDP on 127.0.0.1. Same datagrams as stubs/com/meltelin/un/tool/util/UNJni: int
 * magic "UNLK", int type, int sid, int len, then len bytes (ints big-endian). It answers a search
 * (1) with its record (12322, LanSearchInfo layout: UID[20], IP[16], little-endian int port), a
 * connect (2, data "uid\0password") with password 12345 by a new session id (12289) and any other
 * by a failure (12290, sid -1), IOCtrl 41012 by 41013 with its network config (AW_cdr_net_config
 * layout: ssid[32], password[32], ip[16], netmask[16], gateway[16]), and sends small JPEG frames
 * (6) at about 10 fps from video start (4) until video stop (5) or disconnect (3).
 */
public class CameraLink {

    public static final String UID = "CDR-STANDIN-0001";
    public static final String PASSWORD = "12345";
    private static final int MAGIC = 0x554E4C4B;

    private final DatagramSocket socket;
    private final Map<Integer, SocketAddress> sessions = new ConcurrentHashMap<Integer, SocketAddress>();
    private final Map<Integer, Boolean> streaming = new ConcurrentHashMap<Integer, Boolean>();
    private final AtomicInteger nextSid = new AtomicInteger(1);
    private final byte[][] frames = new byte[10][];
    private volatile boolean running = true;

    private CameraLink(DatagramSocket socket) throws IOException {
        this.socket = socket;
        for (int i = 0; i < frames.length; i++) {
            BufferedImage img = new BufferedImage(160, 96, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(20, 60, 110));
            g.fillRect(0, 0, 160, 96);
            g.setColor(Color.ORANGE);
            g.fillRect(i * 16, 30, 16, 36);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            frames[i] = out.toByteArray();
        }
    }

    public static CameraLink start(int port) {
        try {
            DatagramSocket s = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
            s.setSoTimeout(100);
            final CameraLink link = new CameraLink(s);
            daemon(new Runnable() {
                public void run() {
                    link.serve();
                }
            }, "CameraLink-serve");
            daemon(new Runnable() {
                public void run() {
                    link.stream();
                }
            }, "CameraLink-stream");
            return link;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        running = false;
        socket.close();
    }

    public static void main(String[] a) throws InterruptedException {
        start(a.length > 0 ? Integer.parseInt(a[0]) : Integer.getInteger("un.link.port", 18255));
        Thread.currentThread().join();
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void serve() {
        byte[] buf = new byte[65536];
        while (running) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (SocketTimeoutException e) {
                continue;
            } catch (IOException e) {
                return;
            }
            ByteBuffer b = ByteBuffer.wrap(buf, 0, p.getLength());
            if (p.getLength() < 16 || b.getInt() != MAGIC) {
                continue;
            }
            int type = b.getInt();
            int sid = b.getInt();
            byte[] data = new byte[Math.min(b.getInt(), b.remaining())];
            b.get(data);
            SocketAddress from = p.getSocketAddress();
            switch (type) {
                case 1:
                    send(from, 12322, -1, searchRecord());
                    break;
                case 2:
                    String[] up = new String(data, Charset.forName("UTF-8")).split("\0", -1);
                    // Only the one fixed UID and password are accepted. Each good connect hands
                    // out a new session id, so repeated connects from one client open several
                    // sessions, and each stays until a disconnect names its sid.
                    if (up.length == 2 && UID.equals(up[0]) && PASSWORD.equals(up[1])) {
                        int newSid = nextSid.getAndIncrement();
                        sessions.put(newSid, from);
                        send(from, 12289, newSid, new byte[0]);
                    } else {
                        send(from, 12290, -1, new byte[0]);
                    }
                    break;
                case 3:
                    streaming.remove(sid);
                    sessions.remove(sid);
                    break;
                case 4:
                    if (sessions.containsKey(sid)) {
                        streaming.put(sid, Boolean.TRUE);
                    }
                    break;
                case 5:
                    streaming.remove(sid);
                    break;
                case 41012:
                    if (sessions.containsKey(sid)) {
                        send(from, 41013, sid, netConfig());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void stream() {
        int n = 0;
        while (running) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            for (Integer sid : streaming.keySet()) {
                SocketAddress to = sessions.get(sid);
                if (to != null) {
                    // Each streaming session gets the same ten generated 160x96 JPEGs in turn, an
                    // orange bar stepping 16 px per frame, one frame per 100 ms tick; no real
                    // camera picture is ever sent.
                    send(to, 6, sid, frames[n % frames.length]);
                }
            }
            n++;
        }
    }

    private void send(SocketAddress to, int type, int sid, byte[] data) {
        ByteBuffer b = ByteBuffer.allocate(16 + data.length);
        b.putInt(MAGIC).putInt(type).putInt(sid).putInt(data.length).put(data);
        try {
            socket.send(new DatagramPacket(b.array(), b.capacity(), to));
        } catch (IOException ignored) {
            // the phone side has gone; UDP has nobody to tell
        }
    }

    private byte[] searchRecord() {
        ByteBuffer b = ByteBuffer.allocate(40);
        put(b, UID, 20);
        put(b, "127.0.0.1", 16);
        // The record always gives the loopback address and this socket's own port, so a client
        // that follows it talks to this process and never to a device on the network.
        b.order(ByteOrder.LITTLE_ENDIAN).putInt(socket.getLocalPort());
        return b.array();
    }

    private byte[] netConfig() {
        // Always the same fixed 112 bytes. No message here changes them: any type other than 1 to
        // 5 and 41012 falls to the default case in serve() and is dropped without a reply.
        ByteBuffer b = ByteBuffer.allocate(112);
        put(b, "CDR-STANDIN", 32);
        put(b, "12345678", 32);
        put(b, "127.0.0.1", 16);
        put(b, "255.0.0.0", 16);
        put(b, "127.0.0.1", 16);
        return b.array();
    }

    private static void put(ByteBuffer b, String s, int size) {
        byte[] field = new byte[size];
        byte[] v = s.getBytes(Charset.forName("UTF-8"));
        System.arraycopy(v, 0, field, 0, Math.min(v.length, size));
        b.put(field);
    }
}
