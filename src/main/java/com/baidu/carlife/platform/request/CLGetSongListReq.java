/*
 * Request for one page of songs from a song list, converted to and from JSON with Gson; any
 * conversion error is logged and yields null.
 */
package com.baidu.carlife.platform.request;

import com.baidu.carlife.platform.LogUtil;
import com.baidu.carlife.platform.response.CLResponse;
import com.google.gson.Gson;

public class CLGetSongListReq extends CLRequest {
    private static final String TAG = CLGetSongListReq.class.getSimpleName();

    public String songListId;
    public int pn;
    public int rn;
    public int version = 1;

    @Override
    public int getRequestType() {
        // Uses the response-type code RESPONSE_GET_SONG_LIST as this request's type.
        return CLResponse.RESPONSE_GET_SONG_LIST;
    }

    public String toJson() {
        try {
            return new Gson().toJson(this);
        } catch (Exception e) {
            LogUtil.w(TAG, e);
            return null;
        }
    }

    /**
     * Returns null on malformed JSON, so callers such as RemoteService.onReceive must check before
     * use.
     */
    public static CLGetSongListReq fromJson(String jsonData) {
        try {
            return new Gson().fromJson(jsonData, CLGetSongListReq.class);
        } catch (Exception e) {
            LogUtil.w(TAG, e);
            return null;
        }
    }
}
