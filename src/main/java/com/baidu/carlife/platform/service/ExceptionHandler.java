/*
 * Callbacks a host supplies to hear about binder, server-connection, thread, send and
 * authentication failures.
 */
package com.baidu.carlife.platform.service;

import android.os.RemoteException;

public interface ExceptionHandler {

    void onRemoteException(RemoteException e);

    void onConnectServerFailed(int errorNo, String errorMsg);

    void onUncaughtException(Thread thread, Throwable ex);
    
    void onSendDataFailed();
    
    void onGetAuthenticationFailed();

}
