/*
 * Host request for one song's data, read from JSON with its songId; its type matches the song-data
 * response, which carries markers and chunks.
 */
package com.baidu.carlife.platform.request;

import com.baidu.carlife.platform.response.CLResponse;

public class CLGetSongDataReq extends CLRequest {
    public String songId;

    @Override
    public int getRequestType() {
        return CLResponse.RESPONSE_GET_SONG_DATA;
    }

    public static CLGetSongDataReq fromJson(String jsonData) {
        return fromJson(jsonData, CLGetSongDataReq.class);
    }
}
