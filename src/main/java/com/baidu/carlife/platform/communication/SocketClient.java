/*
 * Runs one host connection over streams that are already open. The constructor starts the read and
 * write threads at once, and packages read while no listener is set are dropped. The read thread
 * calls readObject until it throws, reports that through onThreadQuit and ends. The write thread
 * passes queued packages to sendPackage until it is interrupted. sendPackage locks the output
 * stream, so queued writes and direct writes from callers never interleave. destroy interrupts the
 * writer and closes the streams and sockets.
 */
package com.baidu.carlife.platform.communication;

import com.baidu.carlife.platform.LogUtil;

import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One connection to the host after the handshake: a read thread hands each package to the
 * listener, a write thread sends the queued ones.
 */
public class SocketClient {
    private static String TAG = "SocketClient";

    private SocketConnector.NameSocket mSocket;
    private ObjectInputStream mInputStream;
    private ObjectOutputStream mOutputStream;
    /**
     * Volatile because it is set on the caller's thread and read on the read thread.
     */
    private volatile SocketClientListener mListener = null;
    /**
     * Unbounded, so sendPackageAsync never blocks or turns a package away.
     */
    private LinkedBlockingQueue<CLPackage> mSendQueue = new LinkedBlockingQueue<CLPackage>();
    private Thread mReadThread;
    private Thread mWriteThread;

    public interface SocketClientListener {
        /**
         * Its return value is not used by the read loop.
         */
        public CLPackage onReceive(CLPackage pack);

        public void onThreadQuit(Thread t, Exception e);
    }

    public SocketClient(SocketConnector.NameSocket socket, ObjectInputStream in,
            ObjectOutputStream out) {
        mSocket = socket;
        mInputStream = in;
        mOutputStream = out;

        mReadThread = new Thread() {
            @Override
            public void run() {
                readPackages();
            }
        };
        mWriteThread = new Thread() {
            @Override
            public void run() {
                try {
                    while (true) {
                        sendPackage(mSendQueue.take());
                    }
                } catch (InterruptedException e) {
                    LogUtil.d(TAG, "write thread stopped");
                }
            }
        };
        mReadThread.start();
        mWriteThread.start();
    }

    public void setOnReceivePackageListener(SocketClientListener listener) {
        mListener = listener;
    }

    private void readPackages() {
        while (true) {
            CLPackage pack;
            try {
                pack = (CLPackage) mInputStream.readObject();
            } catch (Exception e) {
                LogUtil.w(TAG, e);
                // Copied to a local so that a listener set to null between the check and the call
                // cannot cause a null call.
                SocketClientListener listener = mListener;
                if (listener != null) {
                    // Also reached at the normal end of the stream, since readObject then throws
                    // EOFException, and when destroy closes the stream.
                    listener.onThreadQuit(mReadThread, e);
                }
                return;
            }
            SocketClientListener listener = mListener;
            if (listener != null) {
                listener.onReceive(pack);
            }
        }
    }

    /**
     * Writes at once on the caller's thread. The stream is reset after each write, so a package
     * object sent again carries its contents of that moment.
     */
    public void sendPackage(CLPackage pack) {
        // The write thread and direct callers share the stream, and this lock keeps one object's
        // bytes together.
        synchronized (mOutputStream) {
            try {
                mOutputStream.writeObject(pack);
                // ObjectOutputStream remembers each object it has written and sends a repeat as a
                // back-reference. Without reset, a reused CLPackage would arrive with its first
                // contents, and the table would keep growing.
                mOutputStream.reset();
                mOutputStream.flush();
            } catch (IOException e) {
                LogUtil.w(TAG, e);
            }
        }
    }

    public void sendPackageAsync(CLPackage pack) {
        // Written later by the write thread in queue order, behind anything already queued.
        mSendQueue.offer(pack);
    }

    /**
     * Ends both threads without waiting for them, so the read thread may call it.
     */
    public void destroy() {
        // Ends the writer's blocking take; a package still in the queue is not sent.
        mWriteThread.interrupt();
        // Any entry may be null and is skipped; a failure to close one is logged and the rest are
        // still closed.
        Closeable[] closeables = {mOutputStream, mInputStream, mSocket.socket, mSocket.localSocket};
        for (Closeable closeable : closeables) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (IOException e) {
                LogUtil.w(TAG, e);
            }
        }
    }
}
