package com.baidu.carlife.platform;

import com.baidu.carlife.platform.request.CLRequest;

/**
 * Implemented by the music app: told when the host is connected and handed each host request.
 */
public interface CLPlatformCallback {

    void onConnected();

    void onCarlifeRequest(CLRequest request);
}
