/*
 * Bridges the app and a remote service: it registers through an AIDL binder, asks the service to
 * start a socket server, then connects to that server through the shared SocketConnector
 * singleton. The order is init, then the delayed connect, then onConnected, after which onReceive
 * parses incoming request packages and hands them to the client callback, and the app answers
 * through sendResponse. Every response is built in one reused CLPackage, which is why sendResponse
 * is synchronized. Song data is matched against the id of the latest song request, and chunks for
 * any other id are dropped. destroy releases the server, socket client and binder link, and it
 * also runs when the socket thread quits.
 */
package com.baidu.carlife.platform.service;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.baidu.carlife.platform.AuthenticationHelper;
import com.baidu.carlife.platform.CLPlatformCallback;
import com.baidu.carlife.platform.LogUtil;
import com.baidu.carlife.platform.communication.CLConstants;
import com.baidu.carlife.platform.communication.CLPackage;
import com.baidu.carlife.platform.communication.SocketClient;
import com.baidu.carlife.platform.communication.SocketConnector;
import com.baidu.carlife.platform.model.CLSongData;
import com.baidu.carlife.platform.request.CLGetAlbumListReq;
import com.baidu.carlife.platform.request.CLGetSongDataReq;
import com.baidu.carlife.platform.request.CLGetSongListReq;
import com.baidu.carlife.platform.request.CLRequest;
import com.baidu.carlife.platform.response.CLGetAlbumListResp;
import com.baidu.carlife.platform.response.CLGetSongDataResp;
import com.baidu.carlife.platform.response.CLGetSongListResp;
import com.baidu.carlife.platform.response.CLResponse;
import com.baidu.carlife.platform.response.CLUnsupportAPIResp;

public class RemoteService implements SocketConnector.OnConnectedListener, SocketClient.SocketClientListener {
	
    private static final String TAG = "ThirdMusic";

    /**
     * Id of the latest GET_SONG request parsed in onReceive; generateGetSongPackage only forwards
     * responses carrying this id, so a newer request replaces an older download. It is 0 until the
     * first one arrives.
     */
    private long mCurrentDownloadRequestId = 0;

    /**
     * Null if the constructor got no binder; disconnectService also sets it to null, and init then
     * returns false.
     */
    private IRemoteBinder mBinder = null;

    private Context mContext = null;

    private String mSocketServerName, mAppName, mAppKey;
    private ExceptionHandler mExceptionHandler;
    /**
     * Set on the first connection so that later reconnects do not authenticate again.
     */
    private boolean mAuthenticationChecked = false;
    private SocketClient mSocketClient;
    private CLPlatformCallback mClientCallback;

    /**
     * Single package reused by all three generate methods; each call overwrites its fields.
     */
    private CLPackage mSendingPackage = CLPackage.getLargestPackage();

    public RemoteService(IBinder binder) {
        mBinder = IRemoteBinder.Stub.asInterface(binder);
    }

    /**
     * Returns false without storing anything if the binder is missing; otherwise it stores the
     * config, hooks this object into the SocketConnector singleton and returns the result of
     * register.
     */
    public boolean init(Context context, CLPlatformCallback clientCallback, ExceptionHandler expHandler, String appName, String appKey) {
        if (mBinder == null) {
            return false;
        }

        mContext = context;
        this.mAppName = appName;
        this.mAppKey = appKey;

        // Set before register schedules the connect, so the connection callback reaches this
        // object.
        SocketConnector.getInstance().setOnConnectedListener(this);
        SocketConnector.getInstance().setAppName(appName);

        mExceptionHandler = expHandler;
        mClientCallback = clientCallback;

        return register();
    }

    /**
     * Result 0 means accepted. Any other result is reported as ERROR_VERSION_TOO_LOW and no socket server is
     * started.
     */
    private boolean register() {
        try {
            // "3" is the SDK API version reported to the server
            int result = mBinder.register(mAppName, "3", mAppKey, mRemoteCallback);
            if (result == CLConstants.ERROR_NONE) {
                // The requested name is built from the app name, e.g. app "music" asks for
                // "portmusic"; the name the service returns is the one used to connect.
                mSocketServerName = mBinder.startServer("port" + mAppName);
                LogUtil.d(TAG, "mBinder.startServer:" + mSocketServerName);
                
                // new Handler() binds to the calling thread's Looper, so init must run on a thread
                // that has one, such as the main thread; the connect then runs 200 ms later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SocketConnector.getInstance().connectServer(mSocketServerName);
                    }}, 200);

                // True only means registration was accepted and the connect is scheduled; the
                // connection itself is reported later in onConnected.
                return true;
            } else {
                if (mExceptionHandler != null) {
                    mExceptionHandler.onConnectServerFailed(CLConstants.ERROR_VERSION_TOO_LOW,
                            "SDK版本过低，请升级SDK后使用");
                }
                return false;
            }
        } catch (RemoteException e) {
            LogUtil.e(TAG, e);
            if (mExceptionHandler != null) {
                mExceptionHandler.onRemoteException(e);
            }

            return false;
        }
    }

    /**
     * Tells the service the SDK side is leaving, ignores a failure of that call, and drops the
     * binder so that a second call does nothing.
     */
    private void disconnectService() {
        if (mBinder != null) {
            try {
                mBinder.onSDKClientError(mAppName, CLConstants.ERROR_SERVICE_DISCONNECTED,
                        "SDK主动断开连接");
            } catch (RemoteException e) {
                LogUtil.w(TAG, e);
            }

            mBinder = null;
        }
    }

    /**
     * Clears the listener first so no later connection reaches this object; on repeated calls the
     * client and binder steps are skipped because both are already null.
     */
    public void destroy() {
        SocketConnector.getInstance().setOnConnectedListener(null);
        SocketConnector.getInstance().destroyServer();

        if (mSocketClient != null) {
            // Detached before destroy so that no received package is delivered here during
            // shutdown.
            mSocketClient.setOnReceivePackageListener(null);
            mSocketClient.destroy();
            mSocketClient = null;
        }

        disconnectService();
    }

    /**
     * Passed to register; server errors it receives are ignored.
     */
    private IRemoteCallback.Stub mRemoteCallback = new IRemoteCallback.Stub() {
        @Override
        public void onServerError(int errorNo, String errorMsg) throws RemoteException {
        }
    };

    @Override
    public void onConnected(String key) {
        // If no client is registered under key, no requests are received, but the callback and
        // authentication still run.
        mSocketClient = SocketConnector.getInstance().takeClient(key);

        if (mSocketClient != null) {
            mSocketClient.setOnReceivePackageListener(this);
        }

       if (mClientCallback != null) {
            mClientCallback.onConnected();
        }
       
       // Runs only on the first connection of this RemoteService.
       getAuthentication();
    }

    @Override
    public CLPackage onReceive(CLPackage pack) {
        // Null packages and those with service <= 0 are passed back unprocessed; every package,
        // handled or not, is returned to the socket client.
        if (pack == null || pack.service <=0) {
            return pack;
        }

        LogUtil.d(TAG, "ReadThread onReceive:" + pack.type + " service:"+pack.service);
        // Only request packages are dispatched; any other type is simply returned.
        if (pack.type == CLConstants.CLPACKAGE_TYPE_REQUEST) {
            CLRequest request = null;
            switch (pack.service) {
            case CLConstants.CLPACKAGE_SERVICE_GET_SONG_LIST:
                request = CLGetSongListReq.fromJson(pack.getDataInString());
                break;
            case CLConstants.CLPACKAGE_SERVICE_GET_SONG:
                request = CLGetSongDataReq.fromJson(pack.getDataInString());
                if (request != null) {
                    // Remembered so that the data chunks sent for this download can be matched in
                    // generateGetSongPackage.
                    mCurrentDownloadRequestId = request.requestId;
                }
                break;
            case CLConstants.CLPACKAGE_SERVICE_GET_ALBUM_LIST:
                LogUtil.d(TAG, "CLPACKAGE_SERVICE_GET_ALBUM_LIST");
                request = CLGetAlbumListReq.fromJson(pack.getDataInString());
                break;

            // Unknown services get an unsupported-API reply; if building that reply fails, the
            // error is logged and onReceive still returns the package.
            default:
                try {
                    dealWithUnknownRequest(pack);
                } catch (IllegalArgumentException e) {
                    LogUtil.e(TAG, e);
                }
                break;
            }

            // A null parse result or a missing callback drops the request with no reply.
            if (request != null && mClientCallback != null) {
                mClientCallback.onCarlifeRequest(request);
            }
        }

        return pack;
    }

    private void dealWithUnknownRequest(CLPackage pack) throws IllegalArgumentException {
        // Only command-type data gets an answer; the reply reuses the request's service code and
        // requestId so the sender can match it.
        if (pack.getDataType() == CLConstants.CLPACKAGE_DATA_TYPE_CMD) {
            CLRequest errorReq = CLRequest.fromJson(pack.getDataInString());
            if (errorReq != null) {
                CLUnsupportAPIResp resp = new CLUnsupportAPIResp(errorReq.requestId);
                CLPackage responsePackage = new CLPackage();
                responsePackage.service = pack.service;
                responsePackage.type = CLConstants.CLPACKAGE_TYPE_RESPONSE;
                responsePackage.setData(resp.toJson());

                if (mSocketClient != null) {
                    // Built in a fresh package and sent with sendPackageAsync, so it leaves
                    // mSendingPackage untouched.
                    mSocketClient.sendPackageAsync(responsePackage);
                }
            }
        }
    }

 
    private CLPackage generateGetSongPackage(CLGetSongDataResp resp) {
        // On error the response becomes an end marker with no data; e.g. errorNo 1 with null
        // songData becomes a new CLSongData tagged TAG_END, so the receiver sees the transfer
        // close.
        if (resp.errorNo != CLResponse.ERROR_NONE) {
            if (resp.songData == null) {
                resp.songData = new CLSongData();
            }
            resp.songData.data = null;
            resp.songData.tag = CLSongData.TAG_END;
        }

        // Stale responses are dropped: if the app answers request 5 after request 7 arrived, 5 !=
        // mCurrentDownloadRequestId and null is returned.
        if (resp.songData == null || resp.requestId != mCurrentDownloadRequestId) {
            return null;
        }
        switch (resp.songData.tag) {
        // Start and end markers travel as JSON.
        case CLSongData.TAG_START:
        case CLSongData.TAG_END:
            mSendingPackage.type = CLConstants.CLPACKAGE_TYPE_RESPONSE;
            mSendingPackage.service = CLConstants.CLPACKAGE_SERVICE_GET_SONG;
            
            try {
                mSendingPackage.setData(resp.toJson());
            } catch (IllegalArgumentException e) {
                LogUtil.d(TAG, "sendResponse generateGetSongPackage error:" + e.getMessage());
                LogUtil.e(TAG, e);
                return null;
            }
            break;
        // Content chunks go out as raw bytes under the SONG_DATA service, with dataId carrying the
        // request id so the receiver can tie them to the download.
        case CLSongData.TAG_CONTENT:
            mSendingPackage.type = CLConstants.CLPACKAGE_TYPE_RESPONSE;
            mSendingPackage.service = CLConstants.CLPACKAGE_SERVICE_SONG_DATA;
            mSendingPackage.dataId = resp.requestId;
            try {
                mSendingPackage.setData(resp.songData.data, resp.songData.len);
            } catch (IllegalArgumentException e) {
                LogUtil.d(TAG, "sendResponse generateGetSongPackage error2:" + e.getMessage());
                LogUtil.e(TAG, e);
                return null;
            }
            break;
        // An unknown tag produces no package, so sendResponse returns false.
        default:
            return null;
        }

        return mSendingPackage;
    }
    
    /**
     * The whole response is serialized to JSON into the shared package; a serialization error
     * yields null.
     */
    private CLPackage generateGetSongListPackage(CLGetSongListResp resp) {
        try {
            mSendingPackage.setData(resp.toJson());
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, e);
            return null;
        }
        mSendingPackage.service = CLConstants.CLPACKAGE_SERVICE_GET_SONG_LIST;
        mSendingPackage.type = CLConstants.CLPACKAGE_TYPE_RESPONSE;

        return mSendingPackage;
    }
        
    /**
     * Same as the song-list builder, but tagged with the album-list service.
     */
    private CLPackage generateGetAlbumPackage(CLGetAlbumListResp resp) {
        try {
            mSendingPackage.setData(resp.toJson());
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, e);
            return null;
        }
        mSendingPackage.service = CLConstants.CLPACKAGE_SERVICE_GET_ALBUM_LIST;
        mSendingPackage.type = CLConstants.CLPACKAGE_TYPE_RESPONSE;

        return mSendingPackage;
    }

    /**
     * Handles only song-data, song-list and album-list responses; returns false for a 0 requestId,
     * any other type, a failed build or no socket client.
     */
    public synchronized boolean sendResponse(CLResponse response) {
        if (response == null || response.requestId == 0) { // 0 means null.
            return false;
        }
   
        // The cast follows getResponseType, so a subclass must report the type that matches its
        // class or a ClassCastException is thrown.
        int responseType = response.getResponseType();
        CLPackage packageToSend = null;
        if (responseType == CLResponse.RESPONSE_GET_SONG_DATA) {
            packageToSend = generateGetSongPackage((CLGetSongDataResp) response);
        } else if (responseType == CLResponse.RESPONSE_GET_SONG_LIST) {
            packageToSend = generateGetSongListPackage((CLGetSongListResp) response);
        } else if (responseType == CLResponse.RESPONSE_GET_ALBUM_LIST) {
            packageToSend = generateGetAlbumPackage((CLGetAlbumListResp) response);
        } else {
            return false;
        }

        LogUtil.d(TAG, "sendResponse response:"+packageToSend);
        // Read into a local once so that destroy, which is not synchronized, cannot null the field
        // between the check and the send.
        SocketClient socketClient = mSocketClient;
        if (packageToSend == null || socketClient == null) {
            return false;
        }

        socketClient.sendPackage(packageToSend);
        
        return true;
    }

    @Override
    public void onThreadQuit(Thread t, Exception e) {
        LogUtil.d(TAG, "onThreadQuit");
        // Teardown runs before the handler is told, so the handler sees an already released
        // service.
        destroy();

        if (mExceptionHandler != null) {
            mExceptionHandler.onUncaughtException(t, e);
        }
    }
    
    private void getAuthentication() {
    	if (mAuthenticationChecked) {
    		return;
    	}
    	
    	// Set before the check starts so a second connection cannot start another.
    	mAuthenticationChecked = true;
    	
    	new AuthenticationHelper(mContext, new AuthenticationHelper.AuthenticationListener() {
			
			@Override
			public void onAuthenticationResult(boolean success) {
				// Only failure is reported; success has no callback.
				if (!success && mExceptionHandler != null) {
					mExceptionHandler.onGetAuthenticationFailed();
				}
			}
		}).getAuthentication(mAppName, mAppKey);
    }
}
