/*
 * Base for responses sent back over the socket: a shared request id, error number and message, a
 * type code each subclass defines, and Gson serialization of the whole object, subclass fields
 * included.
 */
package com.baidu.carlife.platform.response;

import com.baidu.carlife.platform.LogUtil;
import com.google.gson.Gson;

public abstract class CLResponse {
    public static final int RESPONSE_UNSUPPORT_API = 0;
    public static final int RESPONSE_GET_ALBUM_LIST = 1;
    public static final int RESPONSE_GET_SONG_LIST = 2;
    public static final int RESPONSE_GET_SONG_DATA = 3;


    public static final int ERROR_NONE = 0;
    public static final int ERROR_NETWORK_FAILED = 1;
    public static final int ERROR_SERVER_FAILED = 2;
    public static final int ERROR_UNKNOWN = 3;

    /**
     * Echoes the id of the request being answered; RemoteService.sendResponse rejects any response
     * whose id is 0.
     */
    public long requestId;
    public int errorNo;
    public String errorMsg;

    abstract public int getResponseType();

    /**
     * Returns null after logging if Gson fails.
     */
    public String toJson() {
        try {
            return new Gson().toJson(this);
        } catch (Exception e) {
            LogUtil.w(CLResponse.class.getSimpleName(), e);
            return null;
        }
    }
}
