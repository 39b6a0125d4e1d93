/*
 * Plain data holder for one song: ids, album and album-artist info, cover and media URLs, total
 * size, duration and a type code.
 */
package com.baidu.carlife.platform.model;

public class CLSong {
    public static final int CL_SONG_TYPE_DEFAULT = 0;

    public String id;
    public String name;
    public String albumId;
    public String albumName;
    public String albumArtistId;
    public String albumArtistName;
    public String coverUrl;
    public int songType;
    public String mediaUrl;
    public long totalSize;
    public String duration;
}
