package com.baidu.carlife.platform.service;

import com.baidu.carlife.platform.service.IRemoteCallback;

interface IRemoteBinder {
    int register(String appName, String version, String appKey, IRemoteCallback callback);

    String startServer(String name);

    void onSDKClientError(String appName, int errorNo, String errorMsg);
}
