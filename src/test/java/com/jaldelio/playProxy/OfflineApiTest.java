/*
 * Tests offline download against a local TestOrigin serving AES-128 encrypted HLS, with
 * Robolectric as the Android host. One origin and one DownloadService instance are shared by all
 * tests. The service is created lazily by deliverStartedIntents, which must run after setSettings
 * because Robolectric only records started intents. Once cellular is allowed, the running service
 * picks up tasks added later without another delivery. Every test starts from an empty task list,
 * and tests that change the origin delay, ProxyConfig timeouts or speed settings restore them in
 * finally.
 */
package com.jaldelio.playProxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/** Offline download and play through OfflineApi, DownloadService and PlayApi. */
@RunWith(RobolectricTestRunner.class)
public class OfflineApiTest {
    /**
     * Static so they outlive each test instance; service stays null until the first delivery and
     * is then reused.
     */
    private static TestOrigin origin;
    private static DownloadService service;
    private static File saveDir;

    @BeforeClass
    public static void startOrigin() throws Exception {
        origin = new TestOrigin();
        saveDir = Files.createTempDirectory("offline").toFile();
    }

    @AfterClass
    public static void stopOrigin() {
        origin.stop();
    }

    @Before
    public void emptyQueue() {
        // Clearing before each test matters because a URL already in the list is refused on a
        // second add.
        OfflineApi.removeAllTasks(context());
    }

    private static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A master playlist at /name/master.m3u8 whose variant has count segments; returns its URL. */
    private static String video(String name, int count, int seed) throws Exception {
        // The name's hashCode, taken as unsigned 32 bits and written as 32 hex digits with leading
        // zeros. The expected task id is built from it; for example, a hashCode of 0x1234 gives 28
        // zeros and then "1234".
        String resource = String.format("%032x", name.hashCode() & 0xffffffffL);
        // The variant URL carries bitrate=64000, which ends the task id; the nobitrate case points
        // at a variant URL without that query and gets -8001.
        String variant = origin.url("/" + name + "/" + resource + ".m3u8?bitrate=64000");
        origin.put("/" + name + "/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=64000\n" + variant + "\n");
        origin.put("/" + name + "/key", TestOrigin.AES_KEY);
        // A single EXT-X-KEY with TestOrigin's fixed key and IV covers every segment. Segment i
        // holds the encryption of ts(200, seed + i), so decrypted output can be compared with it.
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"" + origin.url("/" + name + "/key") + "\",IV=0x" + M3u8Proxy.bytesToHex(TestOrigin.AES_IV) + "\n");
        for (int i = 0; i < count; i++) {
            origin.put("/" + name + "/s" + i + ".ts", TestOrigin.aes(TestOrigin.ts(200, seed + i)));
            playlist.append("#EXTINF:2.000,\n").append(origin.url("/" + name + "/s" + i + ".ts")).append("\n");
        }
        // With count 0 the playlist has a key and ENDLIST but no segments, which is the "empty"
        // case below.
        origin.put("/" + name + "/" + resource + ".m3u8", playlist.append("#EXT-X-ENDLIST\n").toString());
        return origin.url("/" + name + "/master.m3u8");
    }

    private static OfflineTask add(String url) {
        // Fixed arguments; only the URL and the shared save directory vary between tasks.
        return OfflineApi.addTask(context(), url, 0, "token", 1, 2, 3, "sign", 4, saveDir.getAbsolutePath());
    }

    /** The host's part: starts DownloadService once and hands it every intent started since. */
    private static void deliverStartedIntents() {
        // Built once and reused, since each create starts its own DownloadThread.
        if (service == null) {
            service = Robolectric.buildService(DownloadService.class, new Intent()).create().get();
        }
        Intent intent;
        // getNextStartedService removes the intent it returns, so each intent is delivered only
        // once.
        while ((intent = shadowOf(context()).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 1);
        }
    }

    private static void allowCellular(boolean allowed) {
        OfflineApi.setSettings(context(), allowed, 0);
        deliverStartedIntents();
    }

    /**
     * finished and failed are the only states the waits treat as ended; ready and paused are not.
     */
    private static boolean ended(OfflineTask task) {
        return task.getStatus() == OfflineTaskStatus.finished || task.getStatus() == OfflineTaskStatus.failed;
    }

    @Test
    public void addTaskStoresReadyTaskAndReportsErrors() throws Exception {
        String url = video("add", 3, 10);
        OfflineTask task = add(url);

        assertNull(task.getProxyError());
        assertEquals(OfflineTaskStatus.ready, task.getStatus());
        assertEquals(3, task.getTsTotalNum());
        // The 32 hex digits grouped 8-4-4-4-12, then '|' and the variant bitrate.
        String resource = String.format("%032x", "add".hashCode() & 0xffffffffL);
        assertEquals(resource.substring(0, 8) + "-" + resource.substring(8, 12) + "-" + resource.substring(12, 16) + "-"
                + resource.substring(16, 20) + "-" + resource.substring(20) + "|64000", task.getTaskId());

        // the stored list, read back as after a restart
        Field tasks = OfflineTaskStore.class.getDeclaredField("tasks");
        tasks.setAccessible(true);
        tasks.set(null, null);
        List<String> ids = new ArrayList<>();
        for (OfflineTask stored : OfflineApi.getAllTasks(context())) {
            ids.add(stored.getTaskId());
        }
        assertTrue(ids.toString(), ids.contains(task.getTaskId()));

        // Each case expects its own code: the same URL added again, a playlist with no segments, a
        // missing master, an origin status of 508, a key answering 404, and a variant URL without
        // bitrate.
        assertEquals(-8002, add(url).getProxyError().getErrorCode());
        assertEquals(-8003, add(video("empty", 0, 0)).getProxyError().getErrorCode());
        assertEquals(-8001, add(origin.url("/none/master.m3u8")).getProxyError().getErrorCode());
        origin.fail("/denied/master.m3u8", 508);
        assertEquals(-8004, add(origin.url("/denied/master.m3u8")).getProxyError().getErrorCode());
        String missingKey = video("missingkey", 1, 0);
        origin.fail("/missingkey/key", 404);
        // Cleared so the key URL is requested from the origin and not answered from
        // ProxyConfig.keyCache.
        ProxyConfig.keyCache.clear();
        assertEquals(-8001, add(missingKey).getProxyError().getErrorCode());
        // the key request's worker thread ends with it
        assertTrue(TestOrigin.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("pool-")), 5000));
        origin.put("/nobitrate/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=64000\n" + origin.url("/add/" + resource + ".m3u8") + "\n");
        assertEquals(-8001, add(origin.url("/nobitrate/master.m3u8")).getProxyError().getErrorCode());

        AtomicReference<OfflineTask> completed = new AtomicReference<>();
        // The callback is posted to the main looper, which Robolectric runs only when idled, so
        // every check of the wait idles it first.
        OfflineApi.addTaskAsync(context(), video("async", 2, 20), 0, "token", 1, 2, 3, "sign", 4, saveDir.getAbsolutePath(), completed::set);
        assertTrue(TestOrigin.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return completed.get() != null;
        }, 10000));
        assertEquals(2, completed.get().getTsTotalNum());
        assertEquals(OfflineTaskStatus.ready, completed.get().getStatus());
    }

    @Test
    public void downloadWaitsForCellularThenPlaysOffline() throws Exception {
        allowCellular(false);
        OfflineTask task = add(video("play", 3, 30));
        assertEquals(OfflineTaskStatus.ready, task.getStatus());

        // With cellular refused, no segment may arrive within 2.5 s.
        TestOrigin.sleep(2500);
        assertEquals(0, task.getTsDownloadedNum());

        allowCellular(true);
        // The wait rereads the task through getTask, while the asserts below read the original
        // object, which therefore has to reflect the same state.
        assertTrue(TestOrigin.waitFor(() -> ended(OfflineApi.getTask(context(), task.getTaskId())), 30000));
        assertEquals(OfflineTaskStatus.finished, task.getStatus());
        assertEquals(1.0, task.getProgress(), 0);
        File dir = new File(OfflineTaskStore.getTaskDir(task));
        // Segment files keep the origin's names, s2.ts being the last of three, and sit next to
        // the generated offline.m3u8.
        assertTrue(new File(dir, "s2.ts").isFile() && new File(dir, "offline.m3u8").isFile());

        String url = PlayApi.getPlayUrlOffline(context(), task.getTaskId());
        String playlist = TestOrigin.get(url, null).text();
        assertTrue(playlist, playlist.endsWith("#EXT-X-ENDLIST\n"));
        List<String> segments = M3u8Processor.extractSegmentUrls(playlist);
        assertEquals(3, segments.size());
        for (int i = 0; i < segments.size(); i++) {
            // Offline segments come back decrypted, equal to the plain ts(200, 30 + i) that the
            // origin serves encrypted.
            assertArrayEquals(TestOrigin.ts(200, 30 + i), TestOrigin.get(segments.get(i), null).body);
        }
        PlayApi.stopProxyServer();
    }

    @Test
    public void maxSpeedLimitsDownload() throws Exception {
        // 16000 bytes a second; the finally puts back the 0 setting that the other tests use.
        OfflineApi.setSettings(context(), true, 16000);
        deliverStartedIntents();
        try {
            // the service may start the download before addTask returns
            long start = System.currentTimeMillis();
            OfflineTask task = add(video("slow", 2, 80));
            assertTrue(TestOrigin.waitFor(() -> ended(task), 30000));
            assertEquals(OfflineTaskStatus.finished, task.getStatus());
            // two segments of 37600 bytes at 16000 bytes a second: each waits out its first second
            assertTrue(System.currentTimeMillis() - start >= 1800);
        } finally {
            allowCellular(true);
        }
    }

    @Test
    public void pauseStopsTaskAndResumeFinishesIt() throws Exception {
        allowCellular(true);
        // A 300 ms delay on each origin reply keeps the 8-segment download running when the pause
        // arrives.
        origin.delayMs = 300;
        try {
            OfflineTask task = add(video("pause", 8, 40));
            assertTrue(TestOrigin.waitFor(() -> task.getTsDownloadedNum() >= 1, 30000));

            OfflineApi.pauseTask(context(), task.getTaskId());
            assertEquals(OfflineTaskStatus.paused, task.getStatus());
            // 700 ms lets a segment already in flight land; after that, the count must hold still
            // for a further second.
            TestOrigin.sleep(700);
            int downloaded = task.getTsDownloadedNum();
            TestOrigin.sleep(1000);
            assertEquals(downloaded, task.getTsDownloadedNum());
            assertTrue(downloaded < 8);

            OfflineApi.resumeTask(context(), task.getTaskId());
            assertTrue(TestOrigin.waitFor(() -> ended(task), 30000));
            assertEquals(OfflineTaskStatus.finished, task.getStatus());
        } finally {
            origin.delayMs = 0;
        }
    }

    @Test
    public void failingSegmentFailsTaskAndClosesItsFiles() throws Exception {
        allowCellular(true);
        String url = video("broken", 2, 50);
        // s1.ts is stalled at the origin, and readTimeoutMs is cut to 300, so the second segment
        // fails after the first has succeeded.
        origin.stall("/broken/s1.ts");
        int readTimeoutMs = ProxyConfig.readTimeoutMs;
        ProxyConfig.readTimeoutMs = 300;
        try {
            OfflineTask task = add(url);

            assertTrue(TestOrigin.waitFor(() -> ended(task), 30000));
            assertEquals(OfflineTaskStatus.failed, task.getStatus());
            assertEquals(-8101, task.getProxyError().getErrorCode());
            assertEquals(1, task.getTsDownloadedNum());
            String segment = new File(OfflineTaskStore.getTaskDir(task), "s1.ts").getAbsolutePath();
            // The partly written s1.ts must be closed once the task fails; openFiles sees this
            // through /proc, which exists only on Linux.
            assertTrue(segment + " left open", TestOrigin.waitFor(() -> !openFiles().contains(segment), 5000));
        } finally {
            ProxyConfig.readTimeoutMs = readTimeoutMs;
        }
    }

    /** What this process's file descriptors point at. */
    private static Set<String> openFiles() {
        Set<String> files = new HashSet<>();
        // /proc/self/fd holds one symbolic link per open descriptor.
        try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path descriptor : descriptors) {
                try {
                    files.add(Files.readSymbolicLink(descriptor).toString());
                } catch (IOException closed) {
                    // closed while listing
                }
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return files;
    }

    @Test
    public void destroyedServiceEndsItsPollingThread() {
        // Threads are compared before and after create, so only the single DownloadThread this
        // controller started is counted; destroy must end it within 5 s.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ServiceController<DownloadService> controller = Robolectric.buildService(DownloadService.class).create();
        Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
        started.removeAll(before);
        started.removeIf(thread -> !thread.getName().equals("DownloadThread"));
        assertEquals(1, started.size());

        controller.destroy();
        assertTrue(TestOrigin.waitFor(() -> !started.iterator().next().isAlive(), 5000));
    }

    @Test
    public void removeTaskDeletesFilesAndRemoveAllEmptiesList() throws Exception {
        OfflineTask task = add(video("remove", 1, 60));
        File dir = new File(OfflineTaskStore.getTaskDir(task));
        assertTrue(dir.isDirectory());
        // The second task keeps the list non-empty after the first removal, so the final empty
        // check proves removeAllTasksAsync cleared it.
        add(video("other", 1, 70));

        List<String> done = new ArrayList<>();
        // The callback runs on the main looper, so the wait idles it; the directory must be gone
        // and getTask must give null once it has run.
        OfflineApi.removeTaskAsync(context(), task.getTaskId(), () -> done.add("one"));
        assertTrue(TestOrigin.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return !done.isEmpty();
        }, 10000));
        assertFalse(dir.exists());
        assertNull(OfflineApi.getTask(context(), task.getTaskId()));

        OfflineApi.removeAllTasksAsync(context(), () -> done.add("all"));
        assertTrue(TestOrigin.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return done.contains("all");
        }, 10000));
        assertTrue(OfflineApi.getAllTasks(context()).isEmpty());
    }
}
