/*
 * Stand-in for the car head-unit host app, which cannot be had here: the binder that the app hands to
 * RemoteService, and the host's socket server on this machine's loopback.
 */
package com.baidu.carlife.platform.stubs;

import android.os.RemoteException;

import com.baidu.carlife.platform.communication.CLConstants;
import com.baidu.carlife.platform.communication.CLPackage;
import com.baidu.carlife.platform.service.IRemoteBinder;
import com.baidu.carlife.platform.service.IRemoteCallback;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CarHostStub extends IRemoteBinder.Stub {
    /** What receive() returns once the library has closed the connection. */
    public static final CLPackage CLOSED = new CLPackage();

    /** "appName errorNo errorMsg" for each onSDKClientError. */
    public final BlockingQueue<String> clientErrors = new LinkedBlockingQueue<>();

    private final int mMinVersion;
    private final String mAnswer;
    private final CountDownLatch mShaken = new CountDownLatch(1);
    private final BlockingQueue<CLPackage> mReceived = new LinkedBlockingQueue<>();
    private volatile String mClientName;
    private Socket mSocket;
    private ObjectOutputStream mOut;

    /**
     * Accepts SDK versions from minVersion up; answers the greeting with answer, or with the name
     * that startServer returned when answer is null.
     */
    public CarHostStub(int minVersion, String answer) {
        mMinVersion = minVersion;
        mAnswer = answer;
    }

    @Override
    public int register(String appName, String version, String appKey, IRemoteCallback callback)
            throws RemoteException {
        return Integer.parseInt(version) >= mMinVersion
                ? CLConstants.ERROR_NONE : CLConstants.ERROR_VERSION_TOO_LOW;
    }

    @Override
    public String startServer(String name) throws RemoteException {
        final ServerSocket server;
        try {
            server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new RemoteException(e.toString());
        }
        final String serverName = "port" + server.getLocalPort();
        new Thread(() -> serve(server, mAnswer != null ? mAnswer : serverName)).start();
        return serverName;
    }

    private void serve(ServerSocket server, String answer) {
        try (ServerSocket s = server) {
            mSocket = s.accept();
            mOut = new ObjectOutputStream(mSocket.getOutputStream());
            ObjectInputStream in = new ObjectInputStream(mSocket.getInputStream());
            in.readObject();
            CLPackage reply = new CLPackage();
            reply.setData(answer);
            mOut.writeObject(reply);
            mClientName = ((CLPackage) in.readObject()).getDataInString();
            mShaken.countDown();
            while (true) {
                mReceived.put((CLPackage) in.readObject());
            }
        } catch (Exception e) {
            mShaken.countDown();
            mReceived.add(CLOSED);
        }
    }

    @Override
    public void onSDKClientError(String appName, int errorNo, String errorMsg) {
        clientErrors.add(appName + " " + errorNo + " " + errorMsg);
    }

    /** Waits for the handshake; the app name that the library sent, or null if it failed. */
    public String awaitHandshake() throws InterruptedException {
        mShaken.await(5, TimeUnit.SECONDS);
        return mClientName;
    }

    public void request(int service, String json) throws Exception {
        awaitHandshake();
        CLPackage pack = new CLPackage();
        pack.type = CLConstants.CLPACKAGE_TYPE_REQUEST;
        pack.service = service;
        pack.setData(json);
        mOut.writeObject(pack);
        mOut.flush();
    }

    /** The next package from the library, or null after the timeout. */
    public CLPackage receive(long timeoutMs) throws InterruptedException {
        return mReceived.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public void close() throws IOException {
        mSocket.close();
    }
}
