/*
 * Public entry point for offline downloads. A static initializer loads native libraries, sets the
 * connect timeout and hands two decoded keys to M3u8Processor. Each public method first calls
 * resume, so the task store is loaded and DownloadService is started. addTask resolves the chosen
 * variant playlist, builds and validates an OfflineTask, and on success saves the online and
 * offline playlists and queues the task in the store. The Async variants run the same calls on an
 * AsyncTask and report back in onPostExecute, and setSettings passes options to the service as
 * start-intent extras.
 */
package com.jaldelio.playProxy;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;

import com.jaldelio.playProxy.error.ProxyException;
import com.jaldelio.playProxy.utils.Logger;

import java.util.Date;
import java.util.List;

public class OfflineApi {

	// 解除加密
	private static byte[] _keyHttp = null; // Http
	private static byte[] _keyHttps = null; // Https

	/**
	 * 初始化
	 */
	static {

		// Failures here, a missing native library included, are only logged, so the class still
		// loads and later calls may run without the keys having been set.
		try {

			// 加载资源
			M3u8Proxy instance = M3u8Proxy.SingletonHolder.INSTANCE;
			instance.loadNativeLibs();

			// 超时时间(10秒)
			ProxyConfig.connectTimeoutMs = 10000;

			// 解除加密
			LocalKeyParser keyParser = new LocalKeyParser();
			// The key material is Base64-decoded once at class load; the fields keep the decoded
			// bytes that M3u8Processor receives.
			_keyHttp = Base64.decode(keyParser.getKeyHttp(), Base64.DEFAULT);
			_keyHttps = Base64.decode(keyParser.getKeyHttps(), Base64.DEFAULT);
			M3u8Processor.setHttpKey(_keyHttp);
			M3u8Processor.setHttpsKey(_keyHttps);
		} catch (Exception | UnsatisfiedLinkError e) {

			Logger.logError("m3u8", "init failed: " + e.toString());
		}
	}

	/**
	 * 创建新的离线任务
	 * 
	 * @param context
	 * @param m3u8Url
	 *            离线m3u8地址
	 * @param bitrateIndex
	 *            码率索引
	 * @param hxut
	 *            用户凭证
	 * @param saveDir
	 *            保存路径
	 * @return 返回离线任务(如果错误则请检查OfflineTask.getProxyError(), 如果正常请检查OfflineTask.getStatus()
	 *         == ready)
	 */
	public static OfflineTask addTask(Context context, String m3u8Url, int bitrateIndex, String hxut, int mid, int vtype, int hxno, String sign, int platform, String saveDir) {

		Logger.logDebug("m3u8", String.format("received addTask m3u8Url:%s, bitrateIndex:%d", m3u8Url, bitrateIndex));

		// 本地存储(如果无中断服务)
		resume(context);

		// 去掉原有参数,追加下载用参数
		int idx = m3u8Url.indexOf("?");
		// Any existing query is dropped and a fixed download query appended, e.g. "a/b.m3u8?x=1"
		// becomes "a/b.m3u8?pt=2&dt=3&ra=1".
		if (idx >= 0) {
			m3u8Url = m3u8Url.substring(0, idx);
		}
		m3u8Url = m3u8Url + "?pt=2&dt=3&ra=1";
		Logger.logDebug("m3u8", String.format("download m3u8Url:%s", m3u8Url));

		// 请求标识参数
		String unique = "android_" + mid + "_" + vtype + "_" + hxno + "_" + platform + "_" + sign + "_|" + hxut;

		PlayApi.setHuanxiUserAgent("userId");

		// 寻找码率文件
		OfflineTask task = new OfflineTask();
		String m3u8IndexUrl = ""; // 子文件索引地址
		String onlineM3u8Content = ""; // 在线子文件索引元数据
		String offlineM3u8Content = ""; // 离线子文件索引元数据
		int bitrate = 0;

		try {
			// 判断当前码率
			m3u8IndexUrl = M3u8Processor.selectVariantUrl(m3u8Url, bitrateIndex);
			// The bitrate comes from the "bitrate" query parameter of the variant URL; a value
			// that is not an integer throws NumberFormatException, caught below, leaving the
			// playlist contents blank.
			bitrate = Integer.parseInt(M3u8Proxy.getQueryParam(m3u8IndexUrl, "bitrate"));
			onlineM3u8Content = M3u8Processor.resolveEncryptedPlaylist(m3u8IndexUrl, unique);
			offlineM3u8Content = M3u8Processor.makeOfflinePlaylist(onlineM3u8Content, unique);
		} catch (ProxyException e) {
			// Only HTTP 508 gets its own error, -8004; every other failure leaves the playlist
			// strings empty and is reported as -8001 further down.
			if (e.getCode() == 508) {

				// HTTP 508
				task.setProxyError(ProxyError.Create(-8004));
			}

			Logger.logDebug("m3u8", "request m3u8 failed, http status code: " + e.getCode());
		} catch (Exception e) {

			Logger.logDebug("m3u8", "request m3u8 or parse m3u8 failed: " + e.toString());
		}

		// 解析子文件索引
		if (!M3u8Proxy.isBlank(m3u8IndexUrl) && !M3u8Proxy.isBlank(onlineM3u8Content) && !M3u8Proxy.isBlank(offlineM3u8Content)) {

			// The resource id is the variant file name up to its first dot, e.g. "abc.m3u8" gives
			// "abc", before the normalization below.
			String[] files = M3u8Proxy.getLastPathSegment(m3u8IndexUrl).split("\\.");
			String resourceId = "";
			if (files.length > 0) {
				resourceId = files[0];
			}
			// 统一格式(Standard/Lower-case only)
			// Normalizes the id: dashes and braces are removed, letters are lowercased, and
			// exactly 32 characters are required. The result is regrouped 8-4-4-4-12, so
			// "{0123ABCD-...}" becomes "0123abcd-...". Any other length gives an empty id.
			resourceId = resourceId.replace("-", "");
			resourceId = resourceId.replace("{", "");
			resourceId = resourceId.replace("}", "");
			resourceId = resourceId.toLowerCase();
			if (resourceId.length() != 32) {
				resourceId = "";
			} else {
				resourceId = resourceId.substring(0, 8) + "-" + resourceId.substring(8, 12) + "-" + resourceId.substring(12, 16) + "-" + resourceId.substring(16, 20) + "-" + resourceId.substring(20, 32);
			}

			List<?> segmentUrls = M3u8Processor.extractSegmentUrls(onlineM3u8Content);

			// 离线任务初始化
			task.setTaskId(String.format("%s|%d", resourceId, bitrate));
			task.setM3u8MasterUrl(m3u8Url);
			task.setM3u8IndexUrl(m3u8IndexUrl);
			task.setResourceId(resourceId);
			task.setBitrateIndex(bitrateIndex);
			task.setBitrate(bitrate);
			task.setCreatedDate(new Date());
			task.setFinishedDate(null);
			// The segment count comes from the online playlist and is the total that
			// DownloadService.completeDownloadTs compares against to mark the task finished.
			task.setTsTotalNum(segmentUrls.size());
			task.setTsDownloadedNum(0);
			task.setStatus(OfflineTaskStatus.ready);
			task.setSaveDir(saveDir);
			task.setProxyError(null);
			task.setTsTasks(null);

			// 验证
			if (task.getProxyError() == null) {

				// Checks run in order: a playlist with no segments gives -8003; otherwise a task
				// whose "resourceId|bitrate" id is already stored is rejected with -8002.
				if (task.getTsTotalNum() == 0) {
					// 没有视频切片
					task.setProxyError(ProxyError.Create(-8003));
				} else {

					// 是否已经存在相同的任务
					if (OfflineTaskStore.hasTask(context, task.getTaskId())) {
						task.setProxyError(ProxyError.Create(-8002));
					}
				}
			}
		} else if (task.getProxyError() == null) {

			// 请求错误
			task.setProxyError(ProxyError.Create(-8001));
		}

		// 持久化(正常启动传输流程)
		if (task.getProxyError() == null) {

			// 1.存储索引和子文件(index/m3u8)(离线播放时候用)
			String taskDir = OfflineTaskStore.getTaskDir(task);
			// Both playlists are written encrypted into the task directory before the task is
			// added to the store.
			OfflineTaskStore.saveEncryptedString(onlineM3u8Content, taskDir + "/online.m3u8"); // 在线版本
			OfflineTaskStore.saveEncryptedString(offlineM3u8Content, taskDir + "/offline.m3u8"); // 离线版本

			// 2.添加到持久化队列
			OfflineTaskStore.addTask(context, task);
		}

		// 返回离线任务
		return task;
	}

	/**
	 * 请求回调
	 */
	public interface AddTaskCompletion {
		public void completionHandler(OfflineTask task);
	}

	/**
	 * 创建新的离线任务(异步)
	 */
	public static void addTaskAsync(Context context, final String m3u8Url, final int bitrateIndex, final String hxut, final int mid, final int vtype, final int hxno, final String sign, final int platform, final String saveDir,
									final AddTaskCompletion addTaskCompletion) {

		// Runs addTask off the main thread; onPostExecute hands over the result, error tasks
		// included, on the main thread, and a null callback is allowed.
		new AsyncTask<String, Integer, OfflineTask>() {

			protected OfflineTask doInBackground(String... params) {

				return addTask(context, m3u8Url, bitrateIndex, hxut, mid, vtype, hxno, sign, platform, saveDir);
			}

			@Override
			protected void onPostExecute(OfflineTask result) {

				if (addTaskCompletion != null) {

					addTaskCompletion.completionHandler(result);
				}
			}

		}.execute("");
	}

	/**
	 * 暂停离线任务
	 * 
	 * @param context
	 * @param taskId
	 *            任务ID(<stream>|<bitrate>)
	 */
	public static void pauseTask(Context context, String taskId) {

		// resume runs before the lookup so the store has been loaded from disk when findTask
		// searches it by id.
		Logger.logDebug("m3u8", String.format("received pauseTask:%s", taskId));

		// 本地存储(如果无中断服务)
		resume(context);

		// 暂停
		OfflineTaskStore.pauseTask(context, OfflineTaskStore.findTask(context, taskId));
	}

	/**
	 * 恢复离线任务
	 * 
	 * @param context
	 * @param taskId
	 *            任务ID(<stream>|<bitrate>)
	 */
	public static void resumeTask(Context context, String taskId) {

		Logger.logDebug("m3u8", String.format("received resumeTask:%s", taskId));

		// 本地存储(如果无中断服务)
		resume(context);

		// 恢复
		OfflineTaskStore.resumeTask(context, OfflineTaskStore.findTask(context, taskId));
	}

	/**
	 * 删除离线任务
	 * 
	 * @param context
	 * @param taskId
	 *            任务ID(<stream>|<bitrate>)
	 */
	public static void removeTask(Context context, String taskId) {

		Logger.logDebug("m3u8", String.format("received removeTask:%s", taskId));

		// 本地存储(如果无中断服务)
		resume(context);

		// 删除
		OfflineTaskStore.removeTask(context, OfflineTaskStore.findTask(context, taskId));
	}

	/**
	 * 删除离线任务成功回调
	 */
	public interface RemoveTaskCompletion {
		public void completionHandler();
	}

	/**
	 * 删除离线任务(异步)
	 */
	public static void removeTaskAsync(Context context, final String taskId, final RemoveTaskCompletion removeTaskCompletion) {

		// Same pattern as addTaskAsync: removal runs in the background and the optional callback
		// fires on the main thread afterwards.
		new AsyncTask<Void, Void, Void>() {

			protected Void doInBackground(Void... params) {

				removeTask(context, taskId);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				if (removeTaskCompletion != null) {

					removeTaskCompletion.completionHandler();
				}
			}

		}.execute();
	}

	/**
	 * 删除所有的离线任务
	 * 
	 * @param context
	 */
	public static void removeAllTasks(Context context) {

		Logger.logDebug("m3u8", "received removeAllTasks");

		// 本地存储(如果无中断服务)
		resume(context);

		// 删除
		OfflineTaskStore.removeAllTasks(context);
	}

	/**
	 * 删除所有的离线任务(异步)
	 */
	public static void removeAllTasksAsync(Context context, final RemoveTaskCompletion removeTaskCompletion) {

		new AsyncTask<Void, Void, Void>() {

			protected Void doInBackground(Void... params) {

				removeAllTasks(context);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				if (removeTaskCompletion != null) {

					removeTaskCompletion.completionHandler();
				}
			}

		}.execute();
	}

	/**
	 * 获取离线任务
	 * 
	 * @param context
	 * @param taskId
	 *            任务ID
	 * @return OfflineTask
	 */
	public static OfflineTask getTask(Context context, String taskId) {

		// 本地存储(如果无中断服务)
		resume(context);

		return OfflineTaskStore.findTask(context, taskId);
	}

	/**
	 * 获取所有离线任务(下载完成的/没有下载完成的)
	 * 
	 * @param context
	 * @return List<OfflineTask>
	 */
	public static List<OfflineTask> getAllTasks(Context context) {

		// 本地存储(如果无中断服务)
		resume(context);

		return OfflineTaskStore.getTasks(context);
	}

	/**
	 * 设置后台下载选项(联网(WIFI/流量)/最大网速)
	 * 
	 * @param context
	 * @param allowsCellularAccess
	 *            是否允许使用移动网络下载
	 * @param maxSpeed
	 *            下载网速最大值(字节/秒, <= 0为无限制)
	 */
	public static void setSettings(Context context, boolean allowsCellularAccess, int maxSpeed) {

		// 不限速(int最大值)
		if (maxSpeed <= 0) {
			// Zero or less becomes Integer.MAX_VALUE, which DownloadService never reaches within a
			// one-second window, so downloads run unthrottled.
			maxSpeed = Integer.MAX_VALUE;
		}

		// 通过启动服务传递设置
		Bundle bundle = new Bundle();
		// Both keys are always sent because DownloadService.onStartCommand ignores the extras
		// unless both are present.
		bundle.putBoolean("allowsCellularAccess", allowsCellularAccess);
		bundle.putInt("maxSpeed", maxSpeed);
		resume(context, bundle);
	}

	/**
	 * 加载本地任务并开启离线下载
	 * 
	 * @param context
	 */
	public static void resume(Context context) {

		// Without a bundle the tasks are loaded and the service started, but its settings stay as
		// they are.
		resume(context, null);
	}

	/**
	 * 加载本地任务并启动后台下载服务
	 * 
	 * @param context
	 * @param bundle
	 *            传给服务的设置参数
	 */
	private static void resume(Context context, Bundle bundle) {

		// 本地存储
		OfflineTaskStore.loadTasks(context);

		// 启动服务
		Intent intent = new Intent(context, DownloadService.class);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		// If the service is already running, this only delivers the intent to onStartCommand;
		// otherwise it also creates the service, which starts polling.
		context.startService(intent);
	}
}
