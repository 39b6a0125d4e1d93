package com.baidu.carlife.platform;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the authentication server whether an app name and key are valid. The server's URL is the
 * system property SERVER_PROPERTY; unset, unreachable, or any answer but HTTP 200 is a refusal.
 */
public class AuthenticationHelper {
    public static final String SERVER_PROPERTY = "platform.authentication.url";

    private static final String TAG = "AuthenticationHelper";

    private static final int TIMEOUT_MS = 10000;

    private AuthenticationListener mListener;

    public interface AuthenticationListener {
        void onAuthenticationResult(boolean success);
    }

    public AuthenticationHelper(Context context, AuthenticationListener listener) {
        mListener = listener;
    }

    /**
     * Asks on a thread of its own and calls the listener once with the answer.
     */
    public void getAuthentication(final String appName, final String appKey) {
        new Thread() {
            @Override
            public void run() {
                mListener.onAuthenticationResult(isAccepted(appName, appKey));
            }
        }.start();
    }

    private boolean isAccepted(String appName, String appKey) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null) {
            return false;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(server + "?appName="
                    + URLEncoder.encode(appName, "UTF-8") + "&appKey="
                    + URLEncoder.encode(appKey, "UTF-8")).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            LogUtil.w(TAG, e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
