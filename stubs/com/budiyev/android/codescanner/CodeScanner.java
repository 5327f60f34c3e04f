// Stand-in for code-scanner's CodeScanner: no camera; a decoded text is fed in through decode(String).
package com.budiyev.android.codescanner;

import android.content.Context;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

/**
 * There is no camera, so nothing is decoded by itself. A test (or any host) injects what a camera
 * frame would have shown with {@link #decode(String)}, reaching this scanner through
 * {@link CodeScannerView#getCodeScanner()} or {@link #getLastCreated()}. As in single-scan mode,
 * a code is delivered only while the preview runs (after startPreview(), before releaseResources()),
 * and delivering one stops the preview until startPreview() is called again.
 */
public class CodeScanner {
    private static volatile CodeScanner lastCreated;
    private DecodeCallback decodeCallback;
    private volatile boolean previewing;

    public CodeScanner(Context context, CodeScannerView view) {
        view.setCodeScanner(this);
        lastCreated = this;
    }

    /** The most recently created scanner. */
    public static CodeScanner getLastCreated() { return lastCreated; }
    public void setDecodeCallback(DecodeCallback callback) { decodeCallback = callback; }
    public void startPreview() { previewing = true; }
    public void releaseResources() { previewing = false; }

    /**
     * Hands {@code text} to the decode callback as a QR_CODE result, on the calling thread (the real
     * scanner calls back on its decoder thread, so the host must not rely on being on the main
     * thread). Returns false, delivering nothing, when the preview is not running or no callback is set.
     */
    public boolean decode(String text) {
        DecodeCallback callback = decodeCallback;
        if (!previewing || callback == null) return false;
        previewing = false;
        callback.onDecoded(new Result(text, null, null, BarcodeFormat.QR_CODE));
        return true;
    }
}
