package com.baidu.carlife.platform.response;

import com.baidu.carlife.platform.model.CLSong;

import java.util.List;

public class CLGetAlbumListResp extends CLResponse {
    /**
     * One entry per album, carrying CLSong's album fields.
     */
    public List<CLSong> albumList;

    @Override
    public int getResponseType() {
        return RESPONSE_GET_ALBUM_LIST;
    }
}
