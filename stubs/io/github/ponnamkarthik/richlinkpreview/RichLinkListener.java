// Stand-in for RichLinkPreview's RichLinkListener: a tap on the preview.
package io.github.ponnamkarthik.richlinkpreview;

import android.view.View;

public interface RichLinkListener {
    void onClicked(View view, MetaData meta);
}
