package com.evretec.splashing.sounds;

/**
 * The tags of one track, as read by AssetInfoTask or CacheFetchTask and shown in the track info
 * dialog.
 */
public class TrackInfo {
    public String title;
    public String album;
    public String artist;
    public String year;
    public String description;
}
