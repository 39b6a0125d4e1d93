/*
 * Album list request that Gson fills from the host's JSON, with pn and rn next to the inherited
 * requestId; its type matches the album-list response.
 */
package com.baidu.carlife.platform.request;

import com.baidu.carlife.platform.response.CLResponse;

public class CLGetAlbumListReq extends CLRequest {
    public int pn;
    public int rn;

    @Override
    public int getRequestType() {
        return CLResponse.RESPONSE_GET_ALBUM_LIST;
    }

    public static CLGetAlbumListReq fromJson(String jsonData) {
        return fromJson(jsonData, CLGetAlbumListReq.class);
    }
}
