/*
 * Runs the library as an app would, with the origin URL taken from the example.url property. It
 * asks PlayApi for a local proxy URL, reads the rewritten playlist and its first segment over
 * plain HTTP, then stops the proxy. It then queues an offline download into a temporary directory
 * and plays the host's part by creating DownloadService and handing it each intent the library
 * started. It polls the task once a second until it ends and, on success, reads the offline
 * playlist through the proxy.
 */
package com.jaldelio.playProxy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * An app's use of the library, with Robolectric as the Android host:
 * mvn -q test -Dtest=PlayProxyExample -Dexample.url=http://host/path/master.m3u8
 */
@RunWith(RobolectricTestRunner.class)
public class PlayProxyExample {

    /** What a player does with the proxy URL: reads it. */
    private static byte[] read(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Statuses of 400 and up are read from the error stream, because getInputStream throws for
        // them; a null error stream becomes an empty array.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return in == null ? new byte[0] : in.readAllBytes();
        } finally {
            connection.disconnect();
        }
    }

    @Test
    public void run() throws Exception {
        String url = System.getProperty("example.url");
        Application context = RuntimeEnvironment.getApplication();

        // 1. online play
        String proxyUrl = PlayApi.getPlayUrl(url, 0, "", 0, 0, 0, "", 0);
        System.out.println("proxy url: " + proxyUrl);
        String playlist = new String(read(proxyUrl), StandardCharsets.UTF_8);
        System.out.println("playlist:\n" + playlist);
        List<String> segments = M3u8Processor.extractSegmentUrls(playlist);
        if (!segments.isEmpty()) {
            System.out.println("first segment: " + read(segments.get(0)).length + " bytes");
        }
        PlayApi.stopProxyServer();

        // 2. offline download
        String saveDir = Files.createTempDirectory("playProxy").toString();
        // addTask reports failure through getProxyError on the returned task instead of throwing,
        // so that is checked before anything else.
        OfflineTask task = OfflineApi.addTask(context, url, 0, "", 0, 0, 0, "", 0, saveDir);
        if (task.getProxyError() != null) {
            System.out.println("addTask error: " + task.getProxyError().getErrorCode() + " " + task.getProxyError().getErrorMessage());
            return;
        }
        System.out.println("task: " + task.getTaskId() + " in " + saveDir);
        // the host's part: Android starts the service and hands it the intents sent to it
        DownloadService service = Robolectric.buildService(DownloadService.class, new Intent()).create().get();
        // Allowing cellular starts an intent for the service, which is why this call comes before
        // the loop that delivers intents.
        OfflineApi.setSettings(context, true, 0);
        Intent intent;
        while ((intent = shadowOf(context).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 1);
        }
        // The task object's status and counters change while the download runs, so the loop just
        // rereads them; it has no timeout.
        while (task.getStatus() != OfflineTaskStatus.finished && task.getStatus() != OfflineTaskStatus.failed) {
            System.out.println(String.format("progress: %.0f%% (%d/%d)", task.getProgress() * 100, task.getTsDownloadedNum(), task.getTsTotalNum()));
            Thread.sleep(1000);
        }
        System.out.println("task " + task.getStatus() + (task.getProxyError() != null ? ": " + task.getProxyError().getErrorMessage() : ""));

        // 3. offline play
        if (task.getStatus() == OfflineTaskStatus.finished) {
            // Only a finished task is played offline, by its task id, and the proxy started for it
            // is stopped afterwards.
            String offlineUrl = PlayApi.getPlayUrlOffline(context, task.getTaskId());
            System.out.println("offline playlist:\n" + new String(read(offlineUrl), StandardCharsets.UTF_8));
            PlayApi.stopProxyServer();
        }
    }
}
