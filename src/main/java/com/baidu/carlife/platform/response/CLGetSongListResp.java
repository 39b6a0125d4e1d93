/*
 * Response listing the songs of one requested album, typed as the song-list response.
 */
package com.baidu.carlife.platform.response;

import com.baidu.carlife.platform.model.CLSong;

import java.util.List;

public class CLGetSongListResp extends CLResponse {
    public List<CLSong> songList;

    @Override
    public int getResponseType() {
        return RESPONSE_GET_SONG_LIST;
    }
}
