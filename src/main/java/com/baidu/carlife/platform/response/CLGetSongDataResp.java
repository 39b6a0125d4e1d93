/*
 * Response carrying one song-data marker or chunk, typed as the song-data response.
 */
package com.baidu.carlife.platform.response;

import com.baidu.carlife.platform.model.CLSongData;

public class CLGetSongDataResp extends CLResponse {
    public CLSongData songData;

    @Override
    public int getResponseType() {
        return RESPONSE_GET_SONG_DATA;
    }
}
