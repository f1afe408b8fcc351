// Stand-in for NewPipe Extractor's thumbnail image.
package org.schabi.newpipe.extractor;

public final class Image {
    private final String url;
    private final int width, height;

    /**
     * Width comes before height here, while NewPipe Extractor's Image takes height first and then
     * a resolution level.
     */
    public Image(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    public String getUrl() { return url; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }
}
