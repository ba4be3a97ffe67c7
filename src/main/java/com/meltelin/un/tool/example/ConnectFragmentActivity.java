/*
 * Reads a network name and password from two fields and builds a Wi-Fi join string. It encodes
 * that string with ZXing's QRCodeWriter into a BitMatrix and converts the matrix pixel by pixel
 * into a bitmap for the image view. An empty password gives T:nopass instead of T:WPA. The done
 * button only sets the result code and closes the screen.
 */
package com.meltelin.un.tool.example;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.meltelin.un.tool.R;
import com.meltelin.un.tool.util.UNLog;

/**
 * Makes the QR code a camera scans to join a Wi-Fi network (WIFI:T:WPA;S:name;P:password;;) from
 * the name and password entered; "done" returns StartActivity.CONNECT_RESULT_CODE.
 */
public class ConnectFragmentActivity extends FragmentActivity implements View.OnClickListener {

    private static final String TAG = "ConnectFragmentActivity";
    /**
     * The width and height in pixels asked of the encoder; toBitmap uses the matrix's own
     * dimensions, not this constant.
     */
    private static final int QR_SIZE = 480;

    private EditText etSsid;
    private EditText etPassword;
    private ImageView ivQRCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        etSsid = findViewById(R.id.wifi_ssid);
        etPassword = findViewById(R.id.wifi_password);
        ivQRCode = findViewById(R.id.qrcode_image);
        findViewById(R.id.make_qrcode).setOnClickListener(this);
        findViewById(R.id.connect_done).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.make_qrcode) {
            String password = etPassword.getText().toString();
            // For example, name "Car" and password "1234" give "WIFI:T:WPA;S:Car;P:1234;;", and an
            // empty password gives "WIFI:T:nopass;S:Car;P:;;".
            String text = "WIFI:T:" + (password.isEmpty() ? "nopass" : "WPA") + ";S:"
                    + etSsid.getText().toString() + ";P:" + password + ";;";
            try {
                ivQRCode.setImageBitmap(toBitmap(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE,
                        QR_SIZE, QR_SIZE)));
            } catch (WriterException e) {
                // On an encoding failure the image view keeps whatever bitmap it showed before,
                // and the error is logged at level 3 (Log.e).
                UNLog.debug_print(3, TAG, "QR code error: " + e);
            }
        } else if (v.getId() == R.id.connect_done) {
            // No Intent data is attached, so the caller gets only the result code.
            setResult(StartActivity.CONNECT_RESULT_CODE);
            finish();
        }
    }

    private static Bitmap toBitmap(BitMatrix matrix) {
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        // The pixels are stored row by row: the pixel at (x, y) sits at y*w+x, so with w=480 the
        // pixel at x=2, y=1 is at index 482.
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        // ARGB_8888 takes 4 bytes per pixel, so a 480x480 code takes 921,600 bytes.
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }
}
