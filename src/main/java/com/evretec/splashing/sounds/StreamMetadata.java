package com.evretec.splashing.sounds;

/**
 * A live stream's statistics from its status page /7.html, whose body is
 * currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /** The one "nothing known" instance; callers compare against it by reference. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /** Parses a status page; empty() when it has no body of seven comma-separated fields. */
    static StreamMetadata parse(String html) {
        String lower = html.toLowerCase(java.util.Locale.ROOT);
        int bodyTag = lower.indexOf("<body");
        int start = bodyTag < 0 ? -1 : lower.indexOf('>', bodyTag);
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return EMPTY;
        }
        String[] fields = html.substring(start + 1, end).trim().split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
