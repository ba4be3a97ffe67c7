/*
 * Singleton bridge between app code and UNJni's native link. Calls from the app go straight to
 * native functions. One daemon thread loops on jni_recvMsg and routes each reply: video frames to
 * the helper registered for their sid, search records into a buffer, and everything else to the
 * listener. Search and connect each arm a wall-clock deadline that the loop checks after every
 * receive, sending the gathered search result or a failed connect when the deadline passes. Fields
 * are volatile or lock-guarded because caller threads and the receiving thread share them.
 */
package com.meltelin.un.tool.util;

import android.content.Context;

import com.meltelin.un.tool.domain.IOCtrlMessage;
import com.meltelin.un.tool.domain.IOCtrlReturnMsg;
import com.meltelin.un.tool.video.UNVideoViewHelper;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's entry point. initTool opens the link (unless jni_initNetClient already did) and starts
 * a receiving thread; replies reach the listener on that thread: 12322 search reply (data = the
 * records found within SEARCH_WINDOW_MS), 12289 connected (sid = the session), 12290 connect
 * failed, raw IOCtrl replies (41013), and 2468 when deInitTool shuts the tool down. Video frames go
 * to the UNVideoViewHelper that sendStartVideoStream registered for their session.
 */
public class UNTool {

    private static final String TAG = "UNTool";
    /**
     * Search replies are collected for 300 ms after sendSearchDevice and then delivered together
     * as one 12322 message.
     */
    private static final long SEARCH_WINDOW_MS = 300;
    /**
     * If no 12289 or 12290 reply arrives within 3000 ms of sendConnectDevice, the loop sends its
     * own 12290 with sid -1.
     */
    private static final long CONNECT_TIMEOUT_MS = 3000;

    public interface UNToolCallbackListener {
        void handleUNToolCallback(IOCtrlReturnMsg rtnMsg);
    }

    /**
     * Created lazily under getInstance's class lock.
     */
    private static UNTool instance;

    private volatile UNToolCallbackListener listener;
    /**
     * The thread's identity is the loop's stop signal: receive keeps running only while this field
     * holds its own thread, and deInitTool ends it by setting the field to null.
     */
    private volatile Thread recvThread;
    /**
     * True only when an initTool call here got 0 from jni_initNetClient; only then does deInitTool
     * call jni_deInitNetClient.
     */
    private boolean ownsClient;
    private final Map<Integer, UNVideoViewHelper> videoHelpers = new ConcurrentHashMap<Integer, UNVideoViewHelper>();
    /**
     * Guarded by its own monitor, because sendSearchDevice resets it on the caller's thread while
     * receive appends to it.
     */
    private final ByteArrayOutputStream searchFound = new ByteArrayOutputStream();
    /**
     * A value of 0 means nothing is pending; otherwise the field holds an absolute
     * currentTimeMillis deadline.
     */
    private volatile long searchDeadline;
    private volatile long connectDeadline;

    public static synchronized UNTool getInstance() {
        if (instance == null) {
            instance = new UNTool();
        }
        return instance;
    }

    public synchronized void initTool(Context context) {
        // jni_initNetClient is called on every initTool, even while the thread already runs, and
        // each call that returns 0 sets ownsClient.
        if (UNJni.jni_initNetClient() == 0) {
            ownsClient = true;
        }
        // A repeated initTool does not start a second receiving thread.
        if (recvThread != null) {
            return;
        }
        recvThread = new Thread(new Runnable() {
            @Override
            public void run() {
                receive();
            }
        }, "UNTool-recv");
        // As a daemon, the thread never keeps the JVM alive by itself.
        recvThread.setDaemon(true);
        recvThread.start();
        UNLog.debug_print(0, TAG, "initTool");
    }

    /**
     * The thread is not joined: the old loop leaves after its current jni_recvMsg returns, and the
     * check after that call drops the message it got. The 2468 message reaches the listener on the
     * caller's thread, not the receiving thread.
     */
    public void deInitTool(Context context) {
        UNToolCallbackListener l;
        synchronized (this) {
            recvThread = null;
            videoHelpers.clear();
            searchDeadline = 0;
            connectDeadline = 0;
            if (ownsClient) {
                UNJni.jni_deInitNetClient();
                ownsClient = false;
            }
            // The listener is read and cleared under the lock, but called only after the lock is
            // released.
            l = listener;
            listener = null;
        }
        UNLog.debug_print(0, TAG, "deInitTool");
        if (l != null) {
            l.handleUNToolCallback(new IOCtrlReturnMsg(2468, -1, null, 0));
        }
    }

    public void setCallbackListener(UNToolCallbackListener listener) {
        this.listener = listener;
    }

    public void sendSearchDevice() {
        synchronized (searchFound) {
            searchFound.reset();
        }
        // The buffer is emptied before the window opens, so records from an earlier search are not
        // returned. A repeated call inside a window restarts it for another 300 ms.
        searchDeadline = System.currentTimeMillis() + SEARCH_WINDOW_MS;
        UNJni.jni_searchDevice();
    }

    public void sendConnectDevice(String uid, String password) {
        // The deadline is armed before the native call. A reply that arrives at once therefore
        // clears it, instead of being followed by the arming and a false 12290 three seconds
        // later.
        connectDeadline = System.currentTimeMillis() + CONNECT_TIMEOUT_MS;
        UNJni.jni_connectDevice(uid, password);
    }

    public void sendIOCtrlMsg(IOCtrlMessage msg) {
        UNJni.jni_sendIOCtrl(msg.getSid(), msg.getType(), msg.getData(), msg.getLen());
    }

    public void sendStartVideoStream(UNVideoViewHelper helper, int sid) {
        // The helper is registered before the stream starts, so the first frames already have
        // somewhere to go. There is one helper per sid, and a later call replaces it.
        videoHelpers.put(sid, helper);
        UNJni.jni_startVideo(sid);
    }

    public void sendStopVideoStream(int sid) {
        videoHelpers.remove(sid);
        UNJni.jni_stopVideo(sid);
    }

    private void receive() {
        Thread self = Thread.currentThread();
        // Deadlines are checked only after jni_recvMsg returns, so a timeout is reported no sooner
        // than that call's next return.
        while (recvThread == self) {
            IOCtrlReturnMsg msg = UNJni.jni_recvMsg();
            // jni_recvMsg can take time, so the stop signal is checked again before the message is
            // used.
            if (recvThread != self) {
                break;
            }
            // now is read once, so both deadline checks use the same time.
            long now = System.currentTimeMillis();
            if (msg != null) {
                switch (msg.getIOCTRLType()) {
                    case UNJni.LINK_VIDEO_FRAME:
                        // Frames for a sid with no registered helper are dropped. decodeFrame runs
                        // on this receiving thread.
                        UNVideoViewHelper helper = videoHelpers.get(msg.getSid());
                        if (helper != null) {
                            helper.decodeFrame(msg.getData(), msg.getLen());
                        }
                        break;
                    case 12322:
                        // Search records that arrive outside an open window are discarded.
                        if (searchDeadline != 0) {
                            synchronized (searchFound) {
                                searchFound.write(msg.getData(), 0, msg.getLen());
                            }
                        }
                        break;
                    case 12289:
                    case 12290:
                        // Both a connect success and a connect failure clear the pending timeout
                        // before being passed on.
                        connectDeadline = 0;
                        callback(msg);
                        break;
                    default:
                        callback(msg);
                        break;
                }
            }
            // For example, a search started at t=1000 has its deadline at 1300; the first loop
            // pass with now >= 1300 delivers every record gathered so far, as an empty array if
            // none arrived.
            if (searchDeadline != 0 && now >= searchDeadline) {
                searchDeadline = 0;
                byte[] found;
                synchronized (searchFound) {
                    found = searchFound.toByteArray();
                }
                callback(new IOCtrlReturnMsg(12322, -1, found, found.length));
            }
            if (connectDeadline != 0 && now >= connectDeadline) {
                connectDeadline = 0;
                callback(new IOCtrlReturnMsg(12290, -1, null, 0));
            }
        }
    }

    private void callback(IOCtrlReturnMsg msg) {
        // The listener is read once, so a concurrent setCallbackListener(null) cannot clear it
        // between the null check and the call. An exception thrown by the listener is not caught
        // here and leaves run.
        UNToolCallbackListener l = listener;
        if (l != null) {
            l.handleUNToolCallback(msg);
        }
    }
}
