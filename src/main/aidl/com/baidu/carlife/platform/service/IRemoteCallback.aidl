package com.baidu.carlife.platform.service;

interface IRemoteCallback {
    void onServerError(int errorNo, String errorMsg);
}
