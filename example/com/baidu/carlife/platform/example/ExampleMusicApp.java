/*
 * Example: a music app that embeds the library, run under Robolectric against the car host and
 * authentication server stand-ins in stubs/. It prints what the car side receives.
 */
package com.baidu.carlife.platform.example;

import android.os.RemoteException;

import com.baidu.carlife.platform.CLPlatformCallback;
import com.baidu.carlife.platform.communication.CLConstants;
import com.baidu.carlife.platform.communication.CLPackage;
import com.baidu.carlife.platform.model.CLSong;
import com.baidu.carlife.platform.model.CLSongData;
import com.baidu.carlife.platform.request.CLGetAlbumListReq;
import com.baidu.carlife.platform.request.CLGetSongDataReq;
import com.baidu.carlife.platform.request.CLGetSongListReq;
import com.baidu.carlife.platform.request.CLRequest;
import com.baidu.carlife.platform.response.CLGetAlbumListResp;
import com.baidu.carlife.platform.response.CLGetSongDataResp;
import com.baidu.carlife.platform.response.CLGetSongListResp;
import com.baidu.carlife.platform.service.ExceptionHandler;
import com.baidu.carlife.platform.service.RemoteService;
import com.baidu.carlife.platform.stubs.AuthServerStub;
import com.baidu.carlife.platform.stubs.CarHostStub;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the music app end to end. run() builds a small catalogue and a song, connects through
 * RemoteService to the car host stub, sends host requests and prints what the host gets back.
 * onCarlifeRequest answers those requests from the catalogue, and the error callbacks queue their
 * reports in mTold.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleMusicApp implements CLPlatformCallback, ExceptionHandler {
    /**
     * Largest piece of song s1 per content response; the 10000 bytes go out as 4096, 4096 and
     * 1808.
     */
    private static final int CHUNK = 4096;

    /**
     * Catalogue the answers are built from; the album list is derived from it rather than stored.
     */
    private final List<CLSong> mSongs = new ArrayList<>();
    /**
     * Bytes sent for every song-data request, whatever songId it names, and compared with what the
     * host reassembles.
     */
    private final byte[] mSongBytes = new byte[10000];
    /**
     * Counted down by onConnected; run waits on it before making requests.
     */
    private final CountDownLatch mConnected = new CountDownLatch(1);
    /**
     * Error callbacks may come from library threads, so their reports go into a blocking queue
     * that run polls once near the end.
     */
    private final BlockingQueue<String> mTold = new LinkedBlockingQueue<>();
    /**
     * Set in run before init, because onCarlifeRequest answers through it.
     */
    private RemoteService mService;

    @Test
    public void run() throws Exception {
        // Two albums: a1 holds s1 and s2, and a2 holds s3.
        mSongs.add(song("s1", "Open Road", "a1", "Highway"));
        mSongs.add(song("s2", "Exit Ramp", "a1", "Highway"));
        mSongs.add(song("s3", "Night Lights", "a2", "City"));
        // A pattern of i * 31 kept to its low byte, so a mixed-up or short copy fails
        // Arrays.equals; for i = 9, the value 279 is stored as 23.
        for (int i = 0; i < mSongBytes.length; i++) {
            mSongBytes[i] = (byte) (i * 31);
        }

        // Started first because it sets the system property AuthenticationHelper reads. It refuses
        // every request, so the app is told "authentication refused" while the connection goes on.
        HttpServer auth = AuthServerStub.start();
        CarHostStub host = new CarHostStub(3, null);
        mService = new RemoteService(host);
        mService.init(RuntimeEnvironment.getApplication(), this, this, "com.example.music", "demo");
        // Runs the tasks init posted to Robolectric's main looper, which otherwise stay queued,
        // then waits up to 5 s for onConnected; the await's result is not checked.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        mConnected.await(5, TimeUnit.SECONDS);
        System.out.println("car: connected to " + host.awaitHandshake());

        // Each request is JSON with a requestId that the reply echoes; the reply is read here with
        // a 5 s limit.
        host.request(CLConstants.CLPACKAGE_SERVICE_GET_ALBUM_LIST,
                "{\"requestId\":1,\"pn\":0,\"rn\":10}");
        System.out.println("car: album list " + host.receive(5000).getDataInString());
        host.request(CLConstants.CLPACKAGE_SERVICE_GET_SONG_LIST,
                "{\"requestId\":2,\"songListId\":\"a1\",\"pn\":0,\"rn\":10}");
        System.out.println("car: songs of a1 " + host.receive(5000).getDataInString());

        // Song data comes as a marker on the request's service, then raw chunks on
        // CLPACKAGE_SERVICE_SONG_DATA, then another marker. Chunks are appended in arrival order,
        // and the loop stops at the marker whose JSON has tag 2.
        host.request(CLConstants.CLPACKAGE_SERVICE_GET_SONG, "{\"requestId\":3,\"songId\":\"s1\"}");
        ByteArrayOutputStream song = new ByteArrayOutputStream();
        for (CLPackage pack = host.receive(5000); ; pack = host.receive(5000)) {
            if (pack.service == CLConstants.CLPACKAGE_SERVICE_SONG_DATA) {
                song.write(pack.getData());
                continue;
            }
            System.out.println("car: song data marker " + pack.getDataInString());
            if (pack.getDataInString().contains("\"tag\":2")) {
                break;
            }
        }
        // Prints 10000 bytes and true when all three chunks arrived whole and in order.
        System.out.println("car: song s1 is " + song.size() + " bytes, same as the app's: "
                + Arrays.equals(song.toByteArray(), mSongBytes));

        // Service 9 is one the library doesn't handle, so the host gets an unsupported-API reply
        // without the app being asked.
        host.request(9, "{\"requestId\":4}");
        System.out.println("car: service 9 " + host.receive(5000).getDataInString());

        // Only the first report is printed, after waiting up to 5 s; later ones stay queued.
        System.out.println("app was told: " + mTold.poll(5, TimeUnit.SECONDS));
        mService.destroy();
        // destroy leaves an error report on the host's clientErrors; poll gives null if there is
        // none.
        System.out.println("car was told on destroy: " + host.clientErrors.poll());
        auth.stop(0);
    }

    /**
     * Album entries reuse this with a null id and name, so only the album fields are filled.
     */
    private static CLSong song(String id, String name, String albumId, String albumName) {
        CLSong song = new CLSong();
        song.id = id;
        song.name = name;
        song.albumId = albumId;
        song.albumName = albumName;
        return song;
    }

    @Override
    public void onConnected() {
        mConnected.countDown();
    }

    @Override
    public void onCarlifeRequest(CLRequest request) {
        // Keeps the first song of each albumId in catalogue order, so the list is a1 Highway, then
        // a2 City; pn and rn are ignored.
        if (request instanceof CLGetAlbumListReq) {
            CLGetAlbumListResp resp = new CLGetAlbumListResp();
            resp.requestId = request.requestId;
            resp.albumList = new ArrayList<>();
            for (CLSong song : mSongs) {
                if (resp.albumList.stream().noneMatch(a -> a.albumId.equals(song.albumId))) {
                    resp.albumList.add(song(null, null, song.albumId, song.albumName));
                }
            }
            mService.sendResponse(resp);
        } else if (request instanceof CLGetSongListReq) {
            CLGetSongListResp resp = new CLGetSongListResp();
            resp.requestId = request.requestId;
            resp.songList = new ArrayList<>();
            for (CLSong song : mSongs) {
                if (song.albumId.equals(((CLGetSongListReq) request).songListId)) {
                    resp.songList.add(song);
                }
            }
            mService.sendResponse(resp);
        } else if (request instanceof CLGetSongDataReq) {
            // Sends a start marker, chunks at offsets 0, 4096 and 8192, then an end marker at
            // offset 10000, all from this callback in that order; the results of sendResponse are
            // not checked.
            sendSongData(request.requestId, CLSongData.TAG_START, 0, 0);
            for (int offset = 0; offset < mSongBytes.length; offset += CHUNK) {
                sendSongData(request.requestId, CLSongData.TAG_CONTENT, offset,
                        Math.min(CHUNK, mSongBytes.length - offset));
            }
            sendSongData(request.requestId, CLSongData.TAG_END, mSongBytes.length, 0);
        }
    }

    /**
     * Only content responses carry data and len; markers leave them null and 0. The chunk is a
     * copy, so each response owns its bytes.
     */
    private void sendSongData(long requestId, int tag, int offset, int len) {
        CLGetSongDataResp resp = new CLGetSongDataResp();
        resp.requestId = requestId;
        resp.songData = new CLSongData();
        resp.songData.songId = "s1";
        resp.songData.totalSize = mSongBytes.length;
        resp.songData.offset = offset;
        resp.songData.tag = tag;
        if (tag == CLSongData.TAG_CONTENT) {
            resp.songData.data = Arrays.copyOfRange(mSongBytes, offset, offset + len);
            resp.songData.len = len;
        }
        mService.sendResponse(resp);
    }

    @Override
    public void onRemoteException(RemoteException e) {
        mTold.add("remote exception " + e);
    }

    @Override
    public void onConnectServerFailed(int errorNo, String errorMsg) {
        mTold.add("connect failed " + errorNo);
    }

    @Override
    public void onUncaughtException(Thread thread, Throwable ex) {
        mTold.add("uncaught " + ex);
    }

    @Override
    public void onSendDataFailed() {
        mTold.add("send failed");
    }

    @Override
    public void onGetAuthenticationFailed() {
        mTold.add("authentication refused");
    }
}
