/*
 * Keeps the offline download tasks as one static in-memory list, loaded lazily from private
 * SharedPreferences, where the whole list is stored as Base64 of Java-serialized objects. Every
 * entry point calls loadTasks first, then reads or changes the list under a single lock and writes
 * the whole list back with saveTasks. resumeTask keeps at most one task running, and
 * nextDownloadTask picks a running task before any ready one. Each task owns a directory holding
 * an encrypted online.m3u8, whose segment URLs become the task's download queue.
 */
package com.jaldelio.playProxy;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.jaldelio.playProxy.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The type Offline task store.
 *
 */
public final class OfflineTaskStore {
    /**
     * The Tasks.
     */
    private static List<OfflineTask> tasks;

    /**
     * The Key used to encrypt saved playlists (placeholder, supply the real 24-byte key).
     */
    private static byte[] key = new byte[24];

    private static final Object lock = new Object();

    static {
        // Null means not yet loaded, and loadTasks fills the list once per process.
        tasks = null;
        Logger.logDebug("m3u8", "OTask constructor");
    }

    /**
     * Load all tasks.
     *
     * @param context the application context
     */
    static void loadTasks(Context context) {
        // Loading happens under the lock, so concurrent first calls read the preferences only
        // once.
        synchronized (lock) {
            if (tasks == null) {
                try {
                    SharedPreferences prefs = context.getSharedPreferences("com.jaldelio.playProxy.offlineTasks", Context.MODE_PRIVATE);
                    String base64 = prefs.getString("tasks", "");
                    // When there is no stored value, including the empty default, the list starts
                    // empty.
                    if (M3u8Proxy.isBlank(base64)) {
                        tasks = new ArrayList<OfflineTask>();
                    } else {
                        byte[] byteArray = Base64.decode(base64, Base64.DEFAULT);
                        ByteArrayInputStream bais = new ByteArrayInputStream(byteArray);
                        ObjectInputStream ois = new ObjectInputStream(bais);
                        // Unchecked cast: the stored object must be the List written by saveTasks,
                        // with OfflineTask classes compatible with the ones that wrote it.
                        tasks = (List<OfflineTask>) ois.readObject();
                        ois.close();
                        bais.close();
                    }

                } catch (Exception e) {
                    // Any decode or class failure starts an empty list, and the next saveTasks
                    // then overwrites the unreadable stored data.
                    tasks = new ArrayList<OfflineTask>(); // clear all tasks
                    Logger.logDebug("m3u8", "loadTasks failed: " + e.toString());
                }

                Logger.logDebug("m3u8", "OTask loaded tasks");
            }
        }
    }

    /**
     * Add task.
     *
     * @param context    the application context
     * @param offlineTask the task
     */
    static void addTask(Context context, OfflineTask offlineTask) {
        loadTasks(context);

        synchronized (lock) {
            // Duplicates are detected by case-insensitive task ID. Adding an ID that already
            // exists does nothing and saves nothing.
            boolean find = hasTask(context, offlineTask.getTaskId());

            if (!find) {
                Logger.logDebug("m3u8", String.format("add task: %s", offlineTask.getTaskId()));
                tasks.add(offlineTask);
                saveTasks(context);
            }
        }
    }

    /**
     * Find task.
     *
     * @param context    the application context
     * @param taskId the task id
     * @return the task
     */
    static OfflineTask findTask(Context context, String taskId) {
        loadTasks(context);

        synchronized (lock) {
            int count = tasks.size();

            for (int i = 0; i < count; i++) {
                OfflineTask task = tasks.get(i);
                // Returns the live object from the list, so status changes made on it are stored
                // by the next saveTasks.
                if (task.getTaskId().equalsIgnoreCase(taskId)) {
                    return task;
                }
            }
            return null;
        }
    }

    /**
     * Get all tasks list.
     *
     * @param context the application context
     * @return the list
     */
    public static List<OfflineTask> getTasks(Context context) {
        loadTasks(context);
        // Returns the shared list itself, not a copy, and does so without taking the lock.
        return tasks;
    }

    /**
     * Has task.
     *
     * @param context    the application context
     * @param taskId the task id
     * @return the boolean
     */
    static boolean hasTask(Context context, String taskId) {
        loadTasks(context);

        // Unlike the other scans, this takes no lock itself. addTask calls it while already
        // holding the lock.
        int count = tasks.size();

        for (int i = 0; i < count; i++) {
            OfflineTask task = tasks.get(i);
            if (task.getTaskId().equalsIgnoreCase(taskId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pause task.
     *
     * @param context    the application context
     * @param offlineTask the task
     */
    static void pauseTask(Context context, OfflineTask offlineTask) {
        loadTasks(context);

        if (offlineTask == null) {
            return;
        }

        synchronized (lock) {
            // Finished and failed tasks keep their state. Any other state becomes paused, its
            // download is cancelled and the list is saved.
            if (offlineTask.getStatus() == OfflineTaskStatus.finished
                    || offlineTask.getStatus() == OfflineTaskStatus.failed) {
                return;
            }
            Logger.logDebug("m3u8", String.format("pause task: %s", offlineTask.getTaskId()));
            offlineTask.setStatus(OfflineTaskStatus.paused);
            DownloadService.cancelDownload(offlineTask.getTaskId());
            saveTasks(context);
        }
    }

    /**
     * Resume task.
     *
     * @param context    the application context
     * @param offlineTask the task
     */
    static void resumeTask(Context context, OfflineTask offlineTask) {
        loadTasks(context);

        if (offlineTask == null) {
            return;
        }

        synchronized (lock) {
            // Running and finished tasks are left alone, so paused, ready and failed tasks can be
            // resumed.
            if (offlineTask.getStatus() == OfflineTaskStatus.running
                    || offlineTask.getStatus() == OfflineTaskStatus.finished) {
                return;
            }
            Logger.logDebug("m3u8", String.format("resume task: %s", offlineTask.getTaskId()));

            // Demotes the first task found running to ready, so at most one task is running. For
            // example, with A running and B resumed, A becomes ready and B becomes running.
            for (OfflineTask t : tasks) {
                if (t.getStatus() == OfflineTaskStatus.running) {
                    t.setStatus(OfflineTaskStatus.ready);
                    break;
                }
            }

            offlineTask.setStatus(OfflineTaskStatus.running);
            saveTasks(context);
        }
    }

    /**
     * Remove task.
     *
     * @param context    the application context
     * @param offlineTask the task
     */
    static void removeTask(Context context, OfflineTask offlineTask) {
        loadTasks(context);

        if (offlineTask == null) {
            return;
        }

        synchronized (lock) {
            Logger.logDebug("m3u8", String.format("remove task: %s", offlineTask.getTaskId()));
            // Removal from the list uses OfflineTask equality. The download is cancelled and the
            // files are deleted even if the object was not in the list.
            tasks.remove(offlineTask);
            DownloadService.cancelDownload(offlineTask.getTaskId());
            deleteTaskFiles(offlineTask);
            saveTasks(context);
        }
    }

    /**
     * Remove all tasks.
     *
     * @param context the application context
     */
    static void removeAllTasks(Context context) {
        loadTasks(context);

        synchronized (lock) {
            int i;

            Logger.logDebug("m3u8", "remove all tasks");
            // Downloads are cancelled once, with a null ID, before every task directory is deleted
            // and the list is cleared.
            DownloadService.cancelDownload(null);

            for (i = 0; i < tasks.size(); i++) {
                OfflineTask task = tasks.get(i);
                deleteTaskFiles(task);
            }

            tasks.clear();
            saveTasks(context);
        }
    }

    /**
     * Save all tasks to preferences.
     *
     * @param context the application context
     */
    static void saveTasks(Context context) {
        synchronized (lock) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                // The whole list is rewritten on every change. A serialization failure is only
                // logged, and the previously stored value stays in place.
                oos.writeObject(tasks);
                String base64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                oos.close();
                baos.close();

                SharedPreferences prefs = context.getSharedPreferences("com.jaldelio.playProxy.offlineTasks", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("tasks", base64);
                // commit writes synchronously, so the data is stored by the time this returns.
                editor.commit();

            } catch (Exception e) {
                Logger.logDebug("m3u8", "saveTasks failed: " + e.toString());
            }
        }
    }

    /**
     * Next ready task to download.
     *
     * @param context the application context
     * @return the task
     */
    static OfflineTask nextDownloadTask(Context context) {
        loadTasks(context);

        synchronized (lock) {
            int count = tasks.size();
            int i;

            // First pass: a running task with segments left wins, so an in-progress download
            // continues before any ready task starts.
            for (i = 0; i < count; i++) {
                OfflineTask task = tasks.get(i);
                if (task.getStatus() == OfflineTaskStatus.running
                        && task.getTsDownloadedNum() < task.getTsTotalNum()) {
                    // The segment queue is filled lazily from the task's encrypted online.m3u8. If
                    // that file cannot be read, the queue is set to an empty list.
                    if (task.getTsTasks() == null || task.getTsTasks().size() == 0) {
                        String m3u8Path = getTaskDir(task) + "/online.m3u8";
                        String m3u8 = loadEncryptedString(m3u8Path);
                        task.setTsTasks(M3u8Processor.extractSegmentUrls(m3u8));
                    }
                    return task;
                }
            }

            // Second pass: the first ready task with segments left. Returning null means there is
            // nothing left to download.
            for (i = 0; i < count; i++) {
                OfflineTask task = tasks.get(i);
                if (task.getStatus() == OfflineTaskStatus.ready
                        && task.getTsDownloadedNum() < task.getTsTotalNum()) {
                    if (task.getTsTasks() == null || task.getTsTasks().size() == 0) {
                        String m3u8Path = getTaskDir(task) + "/online.m3u8";
                        String m3u8 = loadEncryptedString(m3u8Path);
                        task.setTsTasks(M3u8Processor.extractSegmentUrls(m3u8));
                    }
                    return task;
                }
            }
            return null;
        }
    }

    /**
     * Next ready segment to download.
     *
     * @param offlineTask the task
     * @return the string
     */
    static String nextSegmentUrl(OfflineTask offlineTask) {
        synchronized (lock) {
            // The downloaded count doubles as the index of the next segment. The queue must
            // therefore be loaded and the count must be below its size.
            return offlineTask.getTsTasks().get(offlineTask.getTsDownloadedNum());
        }
    }

    /**
     * Save encrypted string to file.
     *
     * @param s    the string
     * @param path the file path
     * @return the boolean
     */
    static boolean saveEncryptedString(String s, String path) {
        try {
            // The text is encrypted with the static key before it is written, and
            // loadEncryptedString reverses this with the same key.
            String encrypted = M3u8Proxy.encryptDes(s, key);
            File file = new File(path);
            FileOutputStream fos = new FileOutputStream(file);
            byte[] buffer = encrypted.getBytes("UTF-8");
            fos.write(buffer);
            fos.close();
            return true;
        } catch (Exception e) {
            Logger.logDebug("m3u8", "saveString failed: " + e.toString());
            return false;
        }
    }

    /**
     * Load encrypted string from file.
     *
     * @param path the file path
     * @return the decrypted string
     */
    static String loadEncryptedString(String path) {
        try {
            FileInputStream fis = new FileInputStream(path);
            String value = M3u8Proxy.readStreamAsString(fis);
            return M3u8Proxy.decryptDes(value, key);
        } catch (Exception e) {
            // Any failure, including a missing file, is logged and gives an empty string instead
            // of an exception.
            Logger.logDebug("m3u8", "loadString failed: " + e.toString());
        }
        return "";
    }

    /**
     * Gets save path of task.
     *
     * @param offlineTask the task
     * @return the save dir
     */
    static String getTaskDir(OfflineTask offlineTask) {
        // The layout is saveDir/resourceId/bitrate, so each bitrate of a resource gets its own
        // folder. The folders are created as a side effect, even when the caller only wants to
        // delete them.
        String dir = offlineTask.getSaveDir() + "/" + offlineTask.getResourceId() + "/" + offlineTask.getBitrate();
        File fileDir = new File(dir);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        return dir;
    }

    /**
     * Delete task files.
     *
     * @param offlineTask the task
     */
    private static void deleteTaskFiles(OfflineTask offlineTask) {
        String dir = getTaskDir(offlineTask);
        deleteRecursively(dir);
    }

    private static void deleteRecursively(String pathName) {
        File file = new File(pathName);

        if (!file.exists()) {
            return;
        }

        // delete file
        if (file.isFile()) {
            file.delete();
            return;
        }

        // delete directory
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            int i;
            for (i = 0; i < files.length; i++) {
                deleteRecursively(files[i].getAbsolutePath());
            }
            file.delete();
        }
    }
}
