/*
 * Lazily created singleton that connects to server endpoints by name, runs a handshake on each
 * connection, and holds the resulting SocketClient objects until a caller takes them.
 * connectServer only queues a name. ConnectThread opens a TCP connection to localhost for names
 * starting with "port" and an Android local socket for any other name, re-queues names whose
 * connect fails, and hands connected sockets to ShakeHandThread through a blocking queue.
 * ShakeHandThread sends a greeting, requires the server to answer with the endpoint name, replies
 * with the app name, stores a SocketClient under that name and notifies the listener.
 * destroyServer stops both threads, empties the client map and drops the singleton.
 */
package com.baidu.carlife.platform.communication;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.text.TextUtils;

import com.baidu.carlife.platform.LogUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class SocketConnector {
    private static String TAG = "SocketConnector";

    /**
     * Created on the first getInstance call and reset to null by destroyServer.
     */
    private static SocketConnector sInstance = null;

    /**
     * Invoked from ShakeHandThread after a client is stored, so the callback runs on that thread,
     * not the caller's.
     */
    private OnConnectedListener mOnConnectedListener = null;

    /**
     * 包名
     */
    private String mAppName = null;

    /**
     * 连接service端进程
     */
    private ConnectThread mConnectThread = null;

    /**
     * 握手协议
     */
    private ShakeHandThread mShakeHandThread = null;

    /**
     * client集合
     */
    private HashMap<String, SocketClient> mClientsMap = new HashMap<String, SocketClient>();
    /**
     * Guards mClientsMap, which ShakeHandThread writes while callers read and clear it from other
     * threads.
     */
    private Object lock = new Object();

    /**
     * mConnectThread must be assigned before ShakeHandThread starts, because its run() immediately
     * calls mConnectThread.takeOneSocket().
     */
    private SocketConnector() throws IOException {
        mConnectThread = new ConnectThread();
        mConnectThread.start();

        mShakeHandThread = new ShakeHandThread();
        mShakeHandThread.start();
    }

    /**
     * Creates the singleton on the first call and returns null if construction throws IOException.
     */
    public static SocketConnector getInstance() {
        if (sInstance == null) {
            try {
                LogUtil.d(TAG, "SocketConnector getInstance");
                sInstance = new SocketConnector();
            } catch (IOException e) {
                LogUtil.e(TAG, e);
            }
        }
        return sInstance;
    }

    /**
     * Read by ShakeHandThread when it builds the second handshake package, so it should be set
     * before connectServer is called.
     */
    public void setAppName(String name) {
        mAppName = name;
    }

    public void setOnConnectedListener(OnConnectedListener listener) {
        mOnConnectedListener = listener;
    }

    public interface OnConnectedListener {
        public void onConnected(String name);
    }

    /**
     * Returns at once; connecting and the handshake happen on the background threads, and success
     * is reported only through OnConnectedListener. Does nothing once destroyServer has cleared
     * mConnectThread.
     */
    public void connectServer(String serverPort) {
        if (mConnectThread != null) {
            mConnectThread.connectServer(serverPort);
        }
    }

    /**
     * Cancelling sets each thread's stop flag and interrupts its blocking wait; clearing sInstance
     * makes the next getInstance build a new connector with new threads.
     */
    public void destroyServer() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mShakeHandThread != null) {
            mShakeHandThread.cancel();
            mShakeHandThread = null;
        }
        synchronized (lock) {
            mClientsMap.clear();
        }
        sInstance = null;
    }

    /**
     * Refuses a second client under an existing name and returns false, so each name holds at most
     * one handshaken connection until takeClient removes it.
     */
    private boolean putNewClient(String clientName, SocketClient client) {
        synchronized (lock) {
            if (mClientsMap.containsKey(clientName)) {
                return false;
            }
            mClientsMap.put(clientName, client);
        }
        return true;
    }

    /**
     * Removes the client as it returns it, so a second call with the same name returns null until
     * another handshake under that name completes; unknown names also give null.
     */
    public SocketClient takeClient(String clientName) {
        SocketClient client;
        synchronized (lock) {
            client = mClientsMap.get(clientName);
            LogUtil.d("ThirdMusic", "takeClient clientName:" + clientName + " get:" + client);
            mClientsMap.remove(clientName);
        }
        return client;
    }

    /**
     * 连接service端进程
     */
    private class ConnectThread extends Thread {
        /**
         * Names awaiting a connection attempt; failed names go back on the end of this queue, so
         * attempts repeat until one succeeds.
         */
        private LinkedBlockingQueue<String> mConnect = new LinkedBlockingQueue<String>();
        /**
         * Connected but not yet handshaken sockets, consumed by ShakeHandThread.
         */
        private LinkedBlockingQueue<NameSocket> mSockets = new LinkedBlockingQueue<NameSocket>();
        private boolean mStop = false;

        /**
         * The queue has no capacity bound, so put does not wait for space; the interrupt branch
         * only logs.
         */
        public void connectServer(String socketName) {
            try {
                LogUtil.d("ThirdMusic", "connectServer .put:" + socketName);
                mConnect.put(socketName);
            } catch (InterruptedException e) {
                LogUtil.w(TAG, e);
            }
        }

        public NameSocket takeOneSocket() throws InterruptedException {

            return mSockets.take();
        }

        /**
         * The interrupt wakes run() from mConnect.take(), and mStop tells it to return rather than
         * continue.
         */
        public void cancel() {
            mStop = true;
            interrupt();
        }

        @Override
        public void run() {
            while (!mStop && !this.isInterrupted()) {
                String socketNameStr = null;
                try {
                    socketNameStr = mConnect.take();
                    LogUtil.d("ThirdMusic", "get mConnect.size(): " + mConnect.size()
                            + " " + socketNameStr);
                } catch (InterruptedException e) {
                    LogUtil.w(TAG, e);
                    if (mStop) {
                        return;
                    }
                }

                if (socketNameStr.startsWith("port")) {
                    String portStr = socketNameStr.substring(4);
                    if (!TextUtils.isEmpty(portStr)) {
                        Socket socket = null;
                        try {
                            // A non-numeric suffix makes Integer.valueOf throw
                            // NumberFormatException, which the catch below treats like a failed
                            // connect and re-queues.
                            int port = Integer.valueOf(portStr);
                            LogUtil.d("ThirdMusic", "new socket:" + port);
                            socket = new Socket("127.0.0.1", port);

                            if (socket != null) {
                                try {
                                    mSockets.put(new NameSocket(socketNameStr, socket));
                                    LogUtil.d("ThirdMusic", "connect success mConnect.size(): "
                                            + mConnect.size());
                                } catch (InterruptedException e) {
                                    LogUtil.w(TAG, e);
                                }
                            }
                        } catch (Exception e) {
                            // connection failed, queue it again for a retry
                            try {
                                mConnect.put(socketNameStr);
                            } catch (InterruptedException e1) {
                                LogUtil.w(TAG, e);
                            }
                        }
                    }

                } else {
                    // Any name not starting with "port" is used directly as a local socket address
                    // name.
                    LocalSocket laSocket = new LocalSocket();
                    try {
                        LogUtil.d("ThirdMusic", "ConnectThread  Socket connect begin"
                                + socketNameStr);
                        laSocket.connect(new LocalSocketAddress(socketNameStr));

                        if (laSocket != null) {
                            try {
                                mSockets.put(new NameSocket(socketNameStr, laSocket));
                                LogUtil.d("ThirdMusic", "connect success mConnect.size(): "
                                        + mConnect.size());
                            } catch (InterruptedException e) {
                                LogUtil.d("ThirdMusic", e.getMessage());
                            }
                        }
                    } catch (IOException e) {
                        LogUtil.d("ThirdMusic", e.getMessage());
                        // The unconnected LocalSocket is closed and a fresh one is made on the
                        // next attempt for this name.
                        try {
                            laSocket.close();
                        } catch (IOException e1) {
                            LogUtil.w(TAG, e1);
                        }
                        try {
                            mConnect.put(socketNameStr);
                        } catch (InterruptedException e1) {
                            LogUtil.w(TAG, e);
                        }
                    }
                }

            }
        }
    }

    /**
     * Exactly one of socket or localSocket is set, depending on the constructor used, and
     * ShakeHandThread branches on which is non-null; name is the string passed to connectServer
     * and becomes the client map key.
     */
    public static class NameSocket {
        String name;
        Socket socket;
        LocalSocket localSocket;

        public NameSocket(String name, Socket socket) {
            this.name = name;
            this.socket = socket;
        }

        public NameSocket(String name, LocalSocket socket) {
            this.name = name;
            this.localSocket = socket;
        }

        public String toString() {
            return "name:" + name + " socket " + socket + " localSocket: " + localSocket;
        }
    }

    /**
     * 握手协议
     */
    private class ShakeHandThread extends Thread {

        private boolean mStop = false;

        /**
         * Sent before anything is read from the server.
         */
        private CLPackage getFirstPackage() throws IllegalArgumentException {
            CLPackage clp = new CLPackage();
            clp.setData("Hi,Carlife");
            return clp;
        }

        /**
         * Accepts the server's reply only if its text equals the endpoint name; otherwise it
         * returns null, which run() turns into an IllegalArgumentException that closes the
         * connection.
         */
        private CLPackage getSecondPackage(CLPackage clp, String name)
                throws IllegalArgumentException {
            LogUtil.d("ThirdMusic", "getSecondPackage serverName: " + name + " clp:"
                    + clp.getDataInString() + " mAppName:" + mAppName);
            if (clp != null && name != null && name.equals(clp.getDataInString())) {
                CLPackage clpSecond = new CLPackage();
                clpSecond.setData(mAppName);
                return clpSecond;
            }
            return null;
        }

        /**
         * run() ends when the interrupt makes takeOneSocket throw.
         */
        public void cancel() {
            mStop = true;
            interrupt();
        }

        public void run() {
            // The only exit is the break taken when takeOneSocket throws, as it does when cancel
            // interrupts the wait.
            while (true) {
                NameSocket socket = null;
                try {
                    socket = mConnectThread.takeOneSocket();
                } catch (Exception e) {
                    break;
                }

                LogUtil.d("ThirdMusic", "takeOneSocket:" + socket);
                boolean success = false;
                ObjectOutputStream outputStream = null;
                ObjectInputStream inputStream = null;
                try {
                    // The output stream is built first because the ObjectOutputStream constructor
                    // writes the stream header, while the ObjectInputStream constructor blocks
                    // until the peer's header arrives; if both sides built input first, each would
                    // wait for the other.
                    if (socket.socket != null) {
                        // socket连接
                        outputStream = new ObjectOutputStream(socket.socket.getOutputStream());
                        inputStream = new ObjectInputStream(socket.socket.getInputStream());
                    } else if (socket.localSocket != null) {
                        // 本地socket连接
                        outputStream = new ObjectOutputStream(socket.localSocket.getOutputStream());
                        inputStream = new ObjectInputStream(socket.localSocket.getInputStream());
                    }

                    LogUtil.d("ThirdMusic", "takeOneSocket creat in out success ");
                    CLPackage firstPack = getFirstPackage();
                    LogUtil.d("ThirdMusic", "takeOneSocket write first: "
                            + firstPack.getDataInString());
                    outputStream.writeObject(firstPack);

                    // readObject blocks until the server sends its reply.
                    CLPackage pack = getSecondPackage(
                            (CLPackage)inputStream.readObject(), socket.name);
                    if (pack == null) {
                        throw new IllegalArgumentException("illegal server");
                    }
                    outputStream.writeObject(pack);
                    LogUtil.d("ThirdMusic", "takeOneSocket write second: "
                            + pack.getDataInString());
                    // The same streams go to SocketClient, since a second ObjectInputStream on
                    // this socket would expect a new stream header that the peer does not send.
                    SocketClient socketClient = new SocketClient(socket, inputStream, outputStream);
                    // A name that already holds an unclaimed client fails here, and the new
                    // connection is closed by the cleanup below.
                    if (putNewClient(socket.name, socketClient)) {
                        success = true;
                    } else {
                        throw new IllegalArgumentException("illegal server");
                    }
                    LogUtil.d("ThirdMusic", "takeOneSocket onConnected success");
                    if (mOnConnectedListener != null) {
                        mOnConnectedListener.onConnected(socket.name);
                    }
                } catch (IOException e) {
                    LogUtil.w(TAG, e);
                } catch (ClassNotFoundException e) {
                    LogUtil.w(TAG, e);
                } catch (IllegalArgumentException e) {
                    LogUtil.w(TAG, e);
                }

                // Any failure after the socket was taken closes both streams and the socket; the
                // name is not re-queued, so a connection rejected during the handshake is not
                // retried.
                if (!success) {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException e) {
                        LogUtil.w(TAG, e);
                    }

                    try {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    } catch (IOException e) {
                        LogUtil.w(TAG, e);
                    }

                    try {
                        if (socket.socket != null) {
                            socket.socket.close();
                        }
                        if (socket.localSocket != null) {
                            socket.localSocket.close();
                        }
                    } catch (IOException e) {
                        LogUtil.w(TAG, e);
                    }
                }
            }
        }
    }
}
