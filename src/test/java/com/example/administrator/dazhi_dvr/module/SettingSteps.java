/*
 * Helpers for settings tests that act outside the screens. send fetches a camera command URL to
 * the end through the JVM's HTTP proxy, and reset uses it to bring the camera to a known state.
 * dialog and toast poll through Screen.until for up to 5 s. tap finds a button in the latest
 * dialog by its text and clicks it, and offline points the proxy at a closed port while a body
 * runs. A test calls tap only after dialog has seen the dialog showing.
 */
package com.example.administrator.dazhi_dvr.module;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.administrator.dazhi_dvr.HostApp;
import com.example.administrator.dazhi_dvr.Screen;
import com.example.administrator.dazhi_dvr.common.constant.Constant;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;

/** What the settings tests do besides using the screens: drive the camera, tap dialog buttons, cut the link. */
public class SettingSteps {

    /** Sends a command to the camera the way the app's requests go (through the JVM's proxy). */
    public static void send(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            // Reading the whole body waits until the camera has answered before the next command
            // goes out, so reset's commands arrive in order.
            in.readAllBytes();
        }
    }

    /** Card in, recording off, video mode, every setting at the camera's default. */
    public static void reset() throws IOException {
        // The card goes in first, so the commands that follow act on a camera with a card.
        HostApp.camera.setCardIn(true);
        send(Constant.STOP_MOVIE_RECORD);
        send(Constant.MODE_VIDEO);
        send(Constant.DEFAULT_SET);
    }

    /** Waits until the shown dialog holds text. */
    public static boolean dialog(String text) {
        return Screen.until(() -> Screen.dialogTexts().contains(text), 5000);
    }

    /** Waits until the last toast reads text. */
    public static boolean toast(String text) {
        return Screen.until(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    /** Taps the shown dialog's button that reads text. */
    public static void tap(String text) {
        // find returns null when no view matches, and the click then throws NullPointerException;
        // the same happens when no dialog has been shown.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
        // A zero wait idles the looper once, so the work the click posts has run before tap
        // returns.
        Screen.until(() -> true, 0);
    }

    private static View find(View view, String text) {
        // contentEquals compares the TextView's CharSequence character by character, so styled
        // text matches on its characters alone.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The ViewGroup test in the loop condition makes leaf views end the search at once with
        // null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs body with the camera out of reach: the proxy points at a closed port on 127.0.0.1. */
    public static void offline(Runnable body) throws IOException {
        String port = System.getProperty("http.proxyPort");
        // Binding port 0 gets a free loopback port from the OS; closing the socket at once leaves
        // nothing listening on it, so the app's requests are refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            body.run();
        } finally {
            // Restores the previous port even when body throws, so later tests reach the camera
            // again.
            System.setProperty("http.proxyPort", port);
        }
    }
}
