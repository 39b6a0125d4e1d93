/*
 * Checks RemoteService from both ends. The test class plays the app: each callback becomes a
 * string in mEvents and each request goes into mRequests, so the test thread can wait on them.
 * CarHostStub plays the host, sends requests and hands back the packages it receives. setUp starts
 * the refusing authentication server before each test, and tearDown destroys whatever service the
 * test made and stops that server. A test builds a RemoteService over a host, inits it through
 * init(), then drives requests and compares what the host receives with the JSON of the responses
 * it sent.
 */
package com.baidu.carlife.platform.service;

import static com.baidu.carlife.platform.communication.CLConstants.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.RemoteException;

import com.baidu.carlife.platform.CLPlatformCallback;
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
import com.baidu.carlife.platform.response.CLResponse;
import com.baidu.carlife.platform.response.CLUnsupportAPIResp;
import com.baidu.carlife.platform.stubs.AuthServerStub;
import com.baidu.carlife.platform.stubs.CarHostStub;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * What the library does, with the app's side played by this test and the car host stand-in on
 * the other end of a loopback socket.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteServiceTest implements CLPlatformCallback, ExceptionHandler {
    /**
     * App name passed to init, expected back in the handshake and at the start of each client
     * error the host records.
     */
    private static final String APP = "com.example.music";

    /**
     * Events are matched by prefix in await, so error numbers can follow the event name.
     */
    private final BlockingQueue<String> mEvents = new LinkedBlockingQueue<>();
    private final BlockingQueue<CLRequest> mRequests = new LinkedBlockingQueue<>();
    /**
     * JUnit makes a new instance for each test, so each test starts with a fresh host; a test may
     * replace it before calling init.
     */
    private CarHostStub mHost = new CarHostStub(3, null);
    private HttpServer mAuthServer;
    /**
     * Recorded even when init fails, so tearDown still destroys the service.
     */
    private RemoteService mService;

    @Before
    public void setUp() throws Exception {
        mAuthServer = AuthServerStub.start();
    }

    @After
    public void tearDown() {
        if (mService != null) {
            mService.destroy();
        }
        mAuthServer.stop(0);
    }

    private boolean init(RemoteService service) {
        mService = service;
        boolean result = service.init(RuntimeEnvironment.getApplication(), this, this, APP, "key");
        // Runs the tasks init posted to the main looper, advancing Robolectric's clock by 200 ms,
        // before the caller checks anything.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        return result;
    }

    private void connect() throws Exception {
        assertTrue(init(new RemoteService(mHost)));
        assertTrue(await("connected", 5000));
    }

    /** Whether the event comes within the time; other events before it are passed over. */
    private boolean await(String event, long ms) throws InterruptedException {
        // Polls with the time left until the deadline, dropping events that don't match. With ms
        // 0, only an event already queued can match. For a queue of "connected" then
        // "authentication refused", await("authentication refused") takes both.
        long end = System.currentTimeMillis() + ms;
        String next;
        while ((next = mEvents.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (next.startsWith(event)) {
                return true;
            }
        }
        return false;
    }

    private CLRequest nextRequest() throws InterruptedException {
        return mRequests.poll(5, TimeUnit.SECONDS);
    }

    /**
     * A reply must be a response-type package on the request's service, and its payload must equal
     * the response's toJson exactly.
     */
    private CLPackage assertReceived(int service, String json) throws InterruptedException {
        CLPackage pack = mHost.receive(5000);
        assertEquals(CLPACKAGE_TYPE_RESPONSE, pack.type);
        assertEquals(service, pack.service);
        assertEquals(json, pack.getDataInString());
        return pack;
    }

    /**
     * totalSize and offset keep their defaults; only tag, data and len differ between calls.
     */
    private static CLGetSongDataResp songData(long requestId, int tag, byte[] data, int len) {
        CLGetSongDataResp resp = new CLGetSongDataResp();
        resp.requestId = requestId;
        resp.songData = new CLSongData();
        resp.songData.songId = "s1";
        resp.songData.tag = tag;
        resp.songData.data = data;
        resp.songData.len = len;
        return resp;
    }

    private static CLGetSongListResp songList(long requestId, String songName) {
        CLGetSongListResp resp = new CLGetSongListResp();
        resp.requestId = requestId;
        CLSong song = new CLSong();
        song.id = "s1";
        song.name = songName;
        resp.songList = Collections.singletonList(song);
        return resp;
    }

    @Test
    public void connectRegistersAndShakesHands() throws Exception {
        connect();
        assertEquals(APP, mHost.awaitHandshake());
    }

    @Test
    public void connectErrors() throws Exception {
        // A host built with 4 instead of 3 must make init fail and report ERROR_VERSION_TOO_LOW
        // before init returns, which is why the wait is 0.
        assertFalse(init(new RemoteService(new CarHostStub(4, null))));
        assertTrue(await("connect failed " + ERROR_VERSION_TOO_LOW, 0));

        // Without a host, init fails; no event is checked.
        assertFalse(init(new RemoteService(null)));

        // When register throws, init returns false and the RemoteException reaches
        // onRemoteException.
        assertFalse(init(new RemoteService(new CarHostStub(3, null) {
            @Override
            public int register(String appName, String version, String appKey,
                    IRemoteCallback callback) throws RemoteException {
                throw new RemoteException("host gone");
            }
        })));
        assertTrue(await("remote exception", 0));
    }

    @Test
    public void serverAnsweringAnotherNameIsDropped() throws Exception {
        // With a host answering the handshake under another name, no handshake is recorded and the
        // app is never told it is connected. contains looks only at events already queued.
        mHost = new CarHostStub(3, "another server");
        assertTrue(init(new RemoteService(mHost)));
        assertNull(mHost.awaitHandshake());
        assertFalse(mEvents.contains("connected"));
    }

    @Test
    public void albumList() throws Exception {
        connect();
        // The JSON becomes a CLGetAlbumListReq with its fields filled, and it is handed to
        // onCarlifeRequest.
        mHost.request(CLPACKAGE_SERVICE_GET_ALBUM_LIST, "{\"requestId\":1,\"pn\":0,\"rn\":10}");
        CLGetAlbumListReq request = (CLGetAlbumListReq) nextRequest();
        assertEquals(10, request.rn);

        CLGetAlbumListResp resp = new CLGetAlbumListResp();
        resp.requestId = request.requestId;
        CLSong album = new CLSong();
        album.albumId = "a1";
        album.albumName = "Highway";
        resp.albumList = Collections.singletonList(album);
        assertTrue(mService.sendResponse(resp));
        assertReceived(CLPACKAGE_SERVICE_GET_ALBUM_LIST, resp.toJson());
    }

    @Test
    public void songList() throws Exception {
        connect();
        mHost.request(CLPACKAGE_SERVICE_GET_SONG_LIST,
                "{\"requestId\":2,\"songListId\":\"a1\",\"pn\":1,\"rn\":20}");
        CLGetSongListReq request = (CLGetSongListReq) nextRequest();
        assertEquals("a1", request.songListId);
        assertEquals(1, request.pn);
        assertEquals(20, request.rn);

        CLGetSongListResp resp = songList(request.requestId, "Open Road");
        assertTrue(mService.sendResponse(resp));
        assertReceived(CLPACKAGE_SERVICE_GET_SONG_LIST, resp.toJson());
    }

    /** Start, content and end go through one shared package, each with its own contents. */
    @Test
    public void songData() throws Exception {
        connect();
        mHost.request(CLPACKAGE_SERVICE_GET_SONG, "{\"requestId\":3,\"songId\":\"s1\"}");
        assertEquals("s1", ((CLGetSongDataReq) nextRequest()).songId);

        // Markers go out as JSON on the request's service. The content goes on
        // CLPACKAGE_SERVICE_SONG_DATA with dataId 3 and only the first len bytes, so 5 bytes with
        // len 3 arrive as {1, 2, 3}. The order of the three sends is kept.
        CLGetSongDataResp start = songData(3, CLSongData.TAG_START, null, 0);
        CLGetSongDataResp end = songData(3, CLSongData.TAG_END, null, 0);
        assertTrue(mService.sendResponse(start));
        assertTrue(mService.sendResponse(songData(3, CLSongData.TAG_CONTENT, new byte[] {1, 2, 3, 4, 5}, 3)));
        assertTrue(mService.sendResponse(end));

        assertReceived(CLPACKAGE_SERVICE_GET_SONG, start.toJson());
        CLPackage content = mHost.receive(5000);
        assertEquals(CLPACKAGE_SERVICE_SONG_DATA, content.service);
        assertEquals(3, content.dataId);
        assertArrayEquals(new byte[] {1, 2, 3}, content.getData());
        assertReceived(CLPACKAGE_SERVICE_GET_SONG, end.toJson());
    }

    @Test
    public void staleSongDataDroppedAndErrorEndsTransfer() throws Exception {
        connect();
        // Request 4 replaces request 3 as the current song transfer, so data for 3 is refused.
        mHost.request(CLPACKAGE_SERVICE_GET_SONG, "{\"requestId\":3,\"songId\":\"s1\"}");
        mHost.request(CLPACKAGE_SERVICE_GET_SONG, "{\"requestId\":4,\"songId\":\"s1\"}");
        nextRequest();
        nextRequest();

        assertFalse(mService.sendResponse(songData(3, CLSongData.TAG_START, null, 0)));
        // A chunk with errorNo set is accepted, but the host gets an end marker in its place, with
        // the chunk's len of 1 and the same errorNo.
        CLGetSongDataResp failed = songData(4, CLSongData.TAG_CONTENT, new byte[] {1}, 1);
        failed.errorNo = CLResponse.ERROR_NETWORK_FAILED;
        CLGetSongDataResp endMarker = songData(4, CLSongData.TAG_END, null, 1);
        endMarker.errorNo = CLResponse.ERROR_NETWORK_FAILED;
        assertTrue(mService.sendResponse(failed));
        assertReceived(CLPACKAGE_SERVICE_GET_SONG, endMarker.toJson());
    }

    @Test
    public void unsupportedRequest() throws Exception {
        connect();
        // An unknown service is answered on that same service with the unsupported-API reply for
        // requestId 5, and the request never reaches onCarlifeRequest.
        mHost.request(9, "{\"requestId\":5}");
        assertReceived(9, new CLUnsupportAPIResp(5).toJson());
    }

    @Test
    public void authenticationRefusedKeepsConnection() throws Exception {
        connect();
        // Refused authentication is reported to the app, yet requests are still answered
        // afterwards.
        assertTrue(await("authentication refused", 5000));
        mHost.request(9, "{\"requestId\":6}");
        assertReceived(9, new CLUnsupportAPIResp(6).toJson());
    }

    @Test
    public void connectionLostTearsDownThenTellsApp() throws Exception {
        connect();
        // When the host closes its end, the app gets onUncaughtException, and the host gets a
        // client error that starts with the app name and ERROR_SERVICE_DISCONNECTED.
        mHost.close();
        assertTrue(await("uncaught", 5000));
        assertTrue(mHost.clientErrors.poll()
                .startsWith(APP + " " + ERROR_SERVICE_DISCONNECTED + " "));
    }

    @Test
    public void destroyClosesAndTellsHost() throws Exception {
        connect();
        // destroy reports the disconnect to the host and closes the socket, which the host reads
        // as CLOSED. No uncaught exception follows within 500 ms, so the app's own teardown is not
        // reported as a failure.
        mService.destroy();
        assertTrue(mHost.clientErrors.poll()
                .startsWith(APP + " " + ERROR_SERVICE_DISCONNECTED + " "));
        assertSame(CarHostStub.CLOSED, mHost.receive(5000));
        assertFalse(await("uncaught", 500));
    }

    @Test
    public void sendResponseRefusals() throws Exception {
        // Refused before any connection: an ordinary response, null, requestId 0, and response
        // type 99.
        RemoteService unconnected = new RemoteService(mHost);
        assertFalse(unconnected.sendResponse(songList(7, "Open Road")));
        assertFalse(unconnected.sendResponse(null));
        assertFalse(unconnected.sendResponse(songList(0, "Open Road")));
        CLResponse unknown = new CLResponse() {
            @Override
            public int getResponseType() {
                return 99;
            }
        };
        unknown.requestId = 7;
        assertFalse(unconnected.sendResponse(unknown));

        connect();
        // Once connected, a response whose song name alone is MAX_DATA_SIZE characters makes JSON
        // longer than a package payload may be, so it is refused.
        assertFalse(mService.sendResponse(songList(7, "x".repeat(CLPackage.MAX_DATA_SIZE))));
    }

    @Override
    public void onConnected() {
        mEvents.add("connected");
    }

    @Override
    public void onCarlifeRequest(CLRequest request) {
        mRequests.add(request);
    }

    @Override
    public void onRemoteException(RemoteException e) {
        mEvents.add("remote exception");
    }

    @Override
    public void onConnectServerFailed(int errorNo, String errorMsg) {
        // The error number follows the prefix, so connectErrors can wait for one exact error.
        mEvents.add("connect failed " + errorNo);
    }

    @Override
    public void onUncaughtException(Thread thread, Throwable ex) {
        mEvents.add("uncaught");
    }

    @Override
    public void onSendDataFailed() {
        mEvents.add("send failed");
    }

    @Override
    public void onGetAuthenticationFailed() {
        mEvents.add("authentication refused");
    }
}
