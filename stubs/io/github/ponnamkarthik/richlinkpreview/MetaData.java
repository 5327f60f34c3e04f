// Stand-in for RichLinkPreview's MetaData: what a page says about itself.
package io.github.ponnamkarthik.richlinkpreview;

public class MetaData {
    String url = "", title = "", description = "", imageUrl = "";

    public String getUrl() { return url; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getImageUrl() { return imageUrl; }
}
