// Stand-in for AndroidPdfViewer's PDFView: counts a document's pages with PDFBox and shows "PDF, N pages" (pages are not drawn).
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.IOException;
import java.io.InputStream;

/**
 * fromStream(in).load() reads the stream to its end and parses it on a background thread, then on
 * the main thread sets getPageCount(), isLoaded() and the text. A null or unreadable stream ends
 * loaded with 0 pages and an error text.
 */
public class PDFView extends FrameLayout {
    private final TextView label;
    private volatile int pageCount;
    private volatile boolean loaded;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addView(label = new TextView(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        label.setGravity(Gravity.CENTER);
    }

    public Configurator fromStream(InputStream stream) { return new Configurator(stream); }
    public int getPageCount() { return pageCount; }
    public boolean isLoaded() { return loaded; }

    public class Configurator {
        private final InputStream stream;

        private Configurator(InputStream stream) { this.stream = stream; }

        public void load() {
            loaded = false;
            pageCount = 0;
            label.setText("Loading…");
            Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                String text;
                int pages = 0;
                try (InputStream in = stream; PDDocument document = PDDocument.load(in == null ? new byte[0] : in.readAllBytes())) {
                    pages = document.getNumberOfPages();
                    text = "PDF, " + pages + (pages == 1 ? " page" : " pages");
                } catch (IOException | RuntimeException e) {
                    text = "Cannot open PDF: " + e.getMessage();
                }
                int count = pages;
                String shown = text;
                main.post(() -> {
                    pageCount = count;
                    loaded = true;
                    label.setText(shown);
                });
            }, "pdf-load").start();
        }
    }
}
