// Stand-in for NewPipe Extractor's streams: one format of the player response.
package org.schabi.newpipe.extractor.stream;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.services.youtube.ItagItem;

public abstract class Stream {
    private final String content;
    private final boolean isUrl;
    private final MediaFormat format;
    private final int itag;
    private final ItagItem itagItem;

    Stream(JSONObject f) {
        String url = f.optString("url", "");
        isUrl = !url.isEmpty();
        // Without a url, this stub keeps signatureCipher undeciphered, unlike NewPipe's YouTube
        // extractor, which returns a playable URL.
        content = isUrl ? url : f.optString("signatureCipher", "");
        format = MediaFormat.fromMimeType(f.optString("mimeType", ""));
        itag = f.optInt("itag", -1);
        itagItem = new ItagItem(f.optLong("contentLength", -1L));
    }

    public boolean isUrl() { return isUrl; }

    public String getContent() { return content; }

    public MediaFormat getFormat() { return format; }

    public int getItag() { return itag; }

    public ItagItem getItagItem() { return itagItem; }
}
