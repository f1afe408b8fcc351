// Stand-in for NewPipe Extractor (not served by a registry we reach): a small working replacement
// that reads a YouTube watch page's player response. It keeps the Downloader it is given.
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;

public final class NewPipe {
    private static Downloader downloader;

    private NewPipe() {}

    public static void init(Downloader d) { downloader = d; }

    public static Downloader getDownloader() { return downloader; }
}
