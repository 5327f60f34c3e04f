// Stand-in for code-scanner's CodeScannerView: an empty dark preview area (there is no camera).
package com.budiyev.android.codescanner;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CodeScannerView extends FrameLayout {
    private CodeScanner codeScanner;

    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    void setCodeScanner(CodeScanner codeScanner) { this.codeScanner = codeScanner; }

    /** The scanner driving this view, so a test can feed it a code: {@code view.getCodeScanner().decode("tableQR/abc")}. */
    public CodeScanner getCodeScanner() { return codeScanner; }
}
