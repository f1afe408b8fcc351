// Stand-in for NewPipe Extractor's media formats, found by mime type.
package org.schabi.newpipe.extractor;

public enum MediaFormat {
    MPEG_4("MPEG-4", "mp4", "video/mp4"), v3GPP("3GPP", "3gp", "video/3gpp"), WEBM("WebM", "webm", "video/webm"),
    M4A("m4a", "m4a", "audio/mp4"), WEBMA("WebM", "webm", "audio/webm");

    private final String name, suffix, mimeType;

    MediaFormat(String name, String suffix, String mimeType) {
        this.name = name;
        this.suffix = suffix;
        this.mimeType = mimeType;
    }

    public String getName() { return name; }

    public String getSuffix() { return suffix; }

    public String getMimeType() { return mimeType; }

    /** "video/mp4; codecs=..." gives MPEG_4; an unknown type gives null. */
    public static MediaFormat fromMimeType(String mime) {
        String base = mime == null ? "" : mime.split(";")[0].trim();
        for (MediaFormat f : values()) if (f.mimeType.equalsIgnoreCase(base)) return f;
        return null;
    }
}
