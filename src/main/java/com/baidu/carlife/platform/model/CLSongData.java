/*
 * Holds one chunk of song bytes with its offset, length and a tag marking transfer start, content
 * or end.
 */
package com.baidu.carlife.platform.model;

public class CLSongData {
    public static final int TAG_START = 0;
    public static final int TAG_CONTENT = 1;
    public static final int TAG_END = 2;

    public String songId;
    public long totalSize;
    public long offset;
    public int len;
    public byte[] data;
    public int tag;
}
