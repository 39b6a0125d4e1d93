package com.baidu.carlife.platform.request;

import com.baidu.carlife.platform.LogUtil;
import com.baidu.carlife.platform.response.CLResponse;
import com.google.gson.Gson;

/**
 * A host request. Requests for services that the library does not know are read as this class.
 */
public class CLRequest {
    private static final String TAG = CLRequest.class.getSimpleName();

    public long requestId;

    public int getRequestType() {
        return CLResponse.RESPONSE_UNSUPPORT_API;
    }

    /**
     * Returns null on bad JSON.
     */
    public static CLRequest fromJson(String jsonData) {
        return fromJson(jsonData, CLRequest.class);
    }

    static <T extends CLRequest> T fromJson(String jsonData, Class<T> requestClass) {
        try {
            return new Gson().fromJson(jsonData, requestClass);
        } catch (Exception e) {
            LogUtil.w(TAG, e);
            return null;
        }
    }
}
