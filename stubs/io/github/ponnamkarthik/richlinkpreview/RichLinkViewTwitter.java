// Stand-in for RichLinkPreview's RichLinkViewTwitter: a card with a page's title, description and address.
package io.github.ponnamkarthik.richlinkpreview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * setLink fetches the page (first 512 KiB) on a background thread, reads its title and
 * og:title / og:description / og:image (or name="description") meta tags, shows them and calls the
 * ViewListener on the main thread; a result for a link since replaced by another setLink is
 * dropped. A tap opens the link in a browser or, after setDefaultClickListener(false), goes to the
 * RichLinkListener.
 */
public class RichLinkViewTwitter extends LinearLayout {
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern META = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTR = Pattern.compile("([a-zA-Z:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");
    private final TextView title, description, url;
    private final Handler main = new Handler(Looper.getMainLooper());
    private MetaData meta = new MetaData();
    private boolean defaultClick = true;
    private RichLinkListener clickListener;

    public RichLinkViewTwitter(Context context) { this(context, null); }

    public RichLinkViewTwitter(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int pad = Math.round(8 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        addView(title = new TextView(context));
        addView(description = new TextView(context));
        addView(url = new TextView(context));
        title.setTypeface(Typeface.DEFAULT_BOLD);
        description.setMaxLines(3);
        url.setSingleLine(true);
        setOnClickListener(v -> {
            if (defaultClick) getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(meta.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            else if (clickListener != null) clickListener.onClicked(v, meta);
        });
    }

    public void setLink(String link, ViewListener listener) {
        MetaData loading = meta = new MetaData();
        loading.url = link;
        title.setText("");
        description.setText("");
        url.setText(link);
        new Thread(() -> {
            try {
                read(loading);
                main.post(() -> {
                    if (meta != loading) return;
                    // The og:image address is kept in imageUrl, but this stub shows no image,
                    // unlike the library's view, which also displays the page's image.
                    title.setText(loading.title);
                    description.setText(loading.description);
                    listener.onSuccess(true);
                });
            } catch (Exception e) {
                main.post(() -> { if (meta == loading) listener.onError(e); });
            }
        }, "rich-link").start();
    }

    public void setDefaultClickListener(boolean isDefault) { defaultClick = isDefault; }
    public void setClickListener(RichLinkListener listener) { clickListener = listener; }

    private static void read(MetaData meta) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(meta.url).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] b = new byte[8192];
            for (int n; page.size() < 512 * 1024 && (n = in.read(b)) > 0; ) page.write(b, 0, n);
        } finally {
            connection.disconnect();
        }
        String html = page.toString("UTF-8");
        Matcher t = TITLE.matcher(html);
        if (t.find()) meta.title = clean(t.group(1));
        for (Matcher m = META.matcher(html); m.find(); ) {
            String key = "", content = null;
            for (Matcher a = ATTR.matcher(m.group()); a.find(); ) {
                String name = a.group(1).toLowerCase(), value = a.group(2) != null ? a.group(2) : a.group(3);
                if (name.equals("property") || name.equals("name")) key = value.toLowerCase();
                else if (name.equals("content")) content = clean(value);
            }
            if (content == null) continue;
            if (key.equals("og:title")) meta.title = content;
            else if (key.equals("og:description") || key.equals("description") && meta.description.isEmpty()) meta.description = content;
            else if (key.equals("og:image")) meta.imageUrl = content;
        }
    }

    private static String clean(String s) {
        return s.replaceAll("\\s+", " ").trim().replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
