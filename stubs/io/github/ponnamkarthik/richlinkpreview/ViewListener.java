// Stand-in for RichLinkPreview's ViewListener: told whether the preview could be loaded.
package io.github.ponnamkarthik.richlinkpreview;

public interface ViewListener {
    void onSuccess(boolean status);
    void onError(Exception e);
}
