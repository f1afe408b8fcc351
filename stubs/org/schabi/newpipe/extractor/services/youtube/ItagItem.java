// Stand-in for NewPipe Extractor's itag details: the content length a format declares.
package org.schabi.newpipe.extractor.services.youtube;

public final class ItagItem {
    private final long contentLength;

    public ItagItem(long contentLength) { this.contentLength = contentLength; }

    public long getContentLength() { return contentLength; }
}
