/*
 * Runs offline downloads as a sticky Android service. A background PollingThread keeps asking
 * OfflineTaskStore for the next task, and while the network allows it, loadTs fetches one segment
 * into the task directory. completeDownloadTs then records the result and persists the store.
 * Network state is refreshed by a connectivity receiver and before each task. Cellular and speed
 * settings arrive as start-intent extras and are kept in SharedPreferences. The static
 * _currentTaskId is shared by the download loop and cancelDownload, so clearing it from any thread
 * stops the current segment at its next chunk.
 */
package com.jaldelio.playProxy;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import com.jaldelio.playProxy.model.StreamResult;
import com.jaldelio.playProxy.utils.HttpRequester;
import com.jaldelio.playProxy.utils.Logger;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;

/**
 * 离线功能(下载服务)
 */
public class DownloadService extends Service {

	// 动作
	private final static String ACTION = "com.jaldelio.playProxy.DownloadService"; // 主动轮询
	/**
	 * The id of the task whose segment loadTs is fetching, or an empty string when idle; volatile
	 * so that a clear from another thread is seen by the read loop.
	 */
	private static volatile String _currentTaskId; // 当前下载中的任务ID

	private boolean _allowsCellularAccess = false; // 允许下载使用移动网络
	/**
	 * Bytes per second; Integer.MAX_VALUE means no limit, and any value below the 32 KB buffer
	 * also shrinks the read buffer in loadTs.
	 */
	private int _maxSpeed = Integer.MAX_VALUE; // 下载网速限制(默认最大)
	private boolean _isNetworkAvailable = false; // 网络是否可用
	private volatile PollingThread _pollingThread; // this instance's polling thread; onDestroy clears it and the thread ends
	
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onCreate() {

		checkNetwork();
		loadSettings();
		// 轮询离线任务
		_pollingThread = new PollingThread("DownloadThread");
		_pollingThread.start();
		// 注册网络监听广播
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		this.registerReceiver(mNetworkBroadcast, filter);

		// 定时器服务(主动轮询)
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent intent = new Intent(DownloadService.this, DownloadService.class);
		intent.setAction(ACTION);
		PendingIntent operation = PendingIntent.getService(DownloadService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Fires at once and then every 5000 ms; each firing starts the service with no extras,
		// which onStartCommand accepts without changing settings.
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), 5 * 1000, operation);

		super.onCreate();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {

		// A null intent arrives when the system recreates the sticky service, so the persisted
		// settings are reloaded instead of read from extras.
		if (intent == null) {

			// 服务被系统重启时(intent为null)
			loadSettings();
		} else {

			Bundle bundle = intent.getExtras();
			// Both keys must be present, as setSettings always sends them; an intent carrying only
			// one of them leaves the settings untouched.
			if (bundle != null && bundle.containsKey("allowsCellularAccess") && bundle.containsKey("maxSpeed")) {

				_allowsCellularAccess = bundle.getBoolean("allowsCellularAccess", _allowsCellularAccess);
				_maxSpeed = bundle.getInt("maxSpeed", _maxSpeed);
				saveSettings();
				Logger.logDebug("m3u8", String.format("received settings, allowsCellularAccess:%b, maxSpeed:%,d", _allowsCellularAccess, _maxSpeed));
			}
		}
		
		return Service.START_STICKY;
	}

	public void onDestroy() {

		// Clearing this reference is what stops the polling thread: its loop runs only while
		// _pollingThread still points to itself, so it exits after the current iteration.
		_pollingThread = null;
		this.unregisterReceiver(mNetworkBroadcast);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent intent = new Intent(this, DownloadService.class);
		intent.setAction(ACTION);
		PendingIntent operation = PendingIntent.getService(DownloadService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(operation);
		Logger.logWarn("m3u8", "download service destroyed");
		super.onDestroy();

		// Starts the service again right after teardown, so a new instance runs onCreate afresh.
		startService(new Intent(this, DownloadService.class));
	}

	/**
	 * Does nothing when no segment is downloading. A blank taskId cancels the running task;
	 * otherwise only a case-insensitive match of the running id does. Clearing _currentTaskId
	 * makes loadTs stop reading and skip the status update.
	 */
	public static void cancelDownload(String taskId) {

		if (M3u8Proxy.isBlank(_currentTaskId)) {
			return;
		}

		if (M3u8Proxy.isBlank(taskId)) {
			// 中断当前下载任务
			Logger.logDebug("m3u8", "cancel download ts, taskId:" + _currentTaskId);
			_currentTaskId = "";
		} else if (_currentTaskId.equalsIgnoreCase(taskId)) {
			// 中断指定任务
			Logger.logDebug("m3u8", "cancel download ts, taskId:" + _currentTaskId);
			_currentTaskId = "";
		}
	}

	/**
	 * 轮询离线任务的下载线程
	 */
	final class PollingThread extends Thread {

		private DownloadService service;

		public PollingThread(String name) {
			super(name);

			service = DownloadService.this;
		}

		public final void run() {

			long logTime = 0;

			while (service._pollingThread == this) {

				boolean hasTask = false;

				// 开始轮询
				try {
					// 读取下个可用任务
					OfflineTask task = OfflineTaskStore.nextDownloadTask(service);

					// 更新网络状态
					if (task != null) {
						service.checkNetwork();
						hasTask = true;
					}

					if (service._isNetworkAvailable && hasTask) {
						// 下载ts(视频切片)
						logTime = 0;
						service.loadTs(task);
					} else {

						// 记录无可用任务日志
						long now = SystemClock.elapsedRealtime();
						// Logs why it is idle at most once per 60 seconds; logTime is reset to 0
						// after each download, so the next idle period logs at once.
						if (now - logTime > 60000) {
							// 输出日志提示
							if (!hasTask) {
								Logger.logDebug("m3u8", "no task");
							} else if (!service._isNetworkAvailable) {
								Logger.logDebug(
										"m3u8",
										String.format("unavailable network, %b, %b, %b, %b", //
												M3u8Proxy.isNetworkAvailable(service), //
												M3u8Proxy.isMobileNetwork(service), //
												M3u8Proxy.isWifiNetwork(service), //
												service._allowsCellularAccess));
							}

							logTime = now;
						}

						// 轮询间隔
						service.mySleep(1000);
					}
				} catch (Exception e) {
					// Errors from the store or the download are logged and the loop waits 1
					// second, so one bad task does not end the thread.
					Logger.logError("m3u8", "polling task failed: " + e.toString());

					// 轮询间隔
					service.mySleep(1000);
				}
			}
		}
	}

	// 网络监听广播
	private BroadcastReceiver mNetworkBroadcast = new BroadcastReceiver() {

		public final void onReceive(Context context, Intent intent) {
			checkNetwork();
		}
	};

	private void checkNetwork() {

		// 检查网络状态(WIFI/移动网络)
		if (M3u8Proxy.isNetworkAvailable(this)) {
			_isNetworkAvailable = true;

			if (M3u8Proxy.isMobileNetwork(this) && !_allowsCellularAccess) {
				// 移动网络不允许访问的时候
				_isNetworkAvailable = false;
			}
		} else {
			_isNetworkAvailable = false;
		}
	}

	/**
	 * 下载ts(视频切片)
	 */
	private void loadTs(OfflineTask task) {

		_currentTaskId = task.getTaskId();

		task.setStatus(OfflineTaskStatus.running);
		String tsUrl = OfflineTaskStore.nextSegmentUrl(task);
		Logger.logDebug("m3u8", String.format("ready download, taskId:%s, tsUrl:%s", task.getTaskId(), tsUrl));
		int tryCount = 0;
		// Retries the same URL: tryCount 0, 1 and 2 each allow a retry after a 1-second pause, so
		// a segment gets at most four attempts before the task is marked failed.
		while (true) {
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				// 下载视频切片
				StreamResult result = HttpRequester.getStreamSimple(tsUrl, ProxyConfig.readTimeoutMs, 0);
				is = result.stream;
				// 保存视频切片
				String localName = M3u8Proxy.getLastPathSegment(tsUrl);
				String saveName = OfflineTaskStore.getTaskDir(task) + "/" + localName;
				long fileSize = result.length;

				// 输出存储流
				fos = new FileOutputStream(saveName);
				byte[] bytes = new byte[1024 * 32];
				// 每次下载的最大字节数(流量控制)
				if (_maxSpeed < bytes.length) {
					// Caps each read at the limit, e.g. a 10,000 B/s limit gives a 10,000-byte
					// buffer, so one read cannot exceed the per-second budget.
					bytes = new byte[_maxSpeed];
				}

				int byteRead = 0; // 流大小
				int totalReadBytes = 0; // 总大小(所有流累计)
				int segmentDownload = 0; // ts下载量(看流量控制用)
				long beginTime = System.currentTimeMillis();
				// 判断是否中断下载流程
				while ((byteRead = is.read(bytes)) > 0 && !M3u8Proxy.isBlank(_currentTaskId)) {
					// 文件存储
					fos.write(bytes, 0, byteRead);

					// 统计下载流量
					totalReadBytes += byteRead;
					segmentDownload += byteRead;

					// 流量控制
					long now = System.currentTimeMillis();
					long diffTime = now - beginTime;
					// Throttles in one-second windows: with a 100,000 B/s limit and 32 KB reads,
					// the fourth read reaches 131,072 bytes; if that took 300 ms, the thread
					// sleeps 700 ms so the window spans a full second.
					if (segmentDownload >= _maxSpeed) {
						int t = 1000 - (int) diffTime;
						if (t > 0) {
							mySleep(t);
							diffTime += t;
							now += t;
						}
					}

					// 输出下载进度(1秒钟)
					if (diffTime >= 1000 || totalReadBytes == fileSize) {
						// 判断是否中断下载流程
						if (!M3u8Proxy.isBlank(_currentTaskId)) {

							// 下载速度
							long downloadSpeed = diffTime > 0 ? segmentDownload * 1000L / diffTime : 0;
							double downloadPerc = totalReadBytes * 100.0 / fileSize;

							// 流量控制(主动限速)
							if (totalReadBytes == fileSize) {
								// On the final chunk, speed divided by the limit, minus 1 and
								// truncated, times the window length gives an extra sleep: 300,000
								// B/s against 100,000 over 200 ms sleeps 2 × 200 = 400 ms; below
								// twice the limit it is 0.
								int overshoot = (int) ((double) downloadSpeed / _maxSpeed - 1.0);
								int t = (int) (overshoot * diffTime);
								if (t > 0) {
									mySleep(t);
									diffTime += t;
									now += t;
									downloadSpeed = segmentDownload * 1000L / diffTime;
								}
							}

							// 实时下载速度记录
							Logger.logVerbose("m3u8", String.format("progress:%.2f%%, speed:%.3fMB/s", downloadPerc, downloadSpeed / 1024.0 / 1024.0));
						}

						beginTime = now;
						segmentDownload = 0;
					}
				}

				// 关闭流
				is.close();
				fos.close();

				// 判断是否中断下载流程
				if (!M3u8Proxy.isBlank(_currentTaskId)) {
					// 更新任务状态
					completeDownloadTs(task, null);
				}

				// 下载成功,中断while
				break;
			} catch (Exception e) {

				// 判断是否中断下载流程
				if (!M3u8Proxy.isBlank(_currentTaskId)) {

					// Only reached while the task is still current; a download cancelled
					// mid-request leaves through the else branch without touching the task's
					// status.
					if (tryCount <= 2) {

						// 重试
						++tryCount;
						Logger.logDebug("m3u8", "download ts failed(retry " + tryCount + "): " + e.toString());
						mySleep(1000);
					} else {
						// 更新任务状态
						completeDownloadTs(task, e);
						break;
					}
				} else {

					// 清除指定状态
					break;
				}
			} finally {
				// 关闭流(出错时也关闭)
				try {
					// Closes the streams again here, so an exception thrown before the explicit
					// closes still releases them; errors on this second close are ignored.
					if (is != null) is.close();
				} catch (Exception ignored) {
				}
				try {
					if (fos != null) fos.close();
				} catch (Exception ignored) {
				}
			}
		}

		// 清除下载状态
		_currentTaskId = "";
	}

	/**
	 * 完成下载
	 */
	private void completeDownloadTs(OfflineTask task, Exception e) {

		// On success the downloaded count rises by one, capped at the total, and the task becomes
		// finished once they are equal, e.g. 9/10 becomes 10/10 and finished.
		if (e == null) {
			// 更新状态
			if (task.getTsDownloadedNum() < task.getTsTotalNum()) {
				task.setTsDownloadedNum(task.getTsDownloadedNum() + 1);
			}
			if (task.getTsDownloadedNum() == task.getTsTotalNum()) {
				task.setStatus(OfflineTaskStatus.finished);
				task.setFinishedDate(new Date());
			}
			Logger.logDebug("m3u8", String.format("download ts successful(update status): %d/%d", task.getTsDownloadedNum(), task.getTsTotalNum()));
		} else {
			// 错误信息
			task.setProxyError(ProxyError.Create(-8101, e.toString()));
			task.setStatus(OfflineTaskStatus.failed);
			task.setFinishedDate(new Date());
			Logger.logDebug("m3u8", "download ts failed(update status): " + e.toString());
		}

		// 持久化(正常结束/下载失败)
		OfflineTaskStore.saveTasks(this);
	}

	// 常用参数(用户设置/持久化)
	private static final String SettingFlag = "com.jaldelio.playProxy.offlineSettings";

	private void saveSettings() {

		// 常用参数(持久化)
		try {
			SharedPreferences settings = this.getSharedPreferences(SettingFlag, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("allowsCellularAccess", _allowsCellularAccess);
			editor.putInt("maxSpeed", _maxSpeed);
			editor.commit();
		} catch (Exception e) {
			Logger.logDebug("m3u8", "saveSettings failed: " + e.toString());
		}
	}

	private void loadSettings() {

		// 常用参数(加载)
		try {
			SharedPreferences settings = this.getSharedPreferences(SettingFlag, Context.MODE_PRIVATE);
			// The current field values serve as defaults, so with nothing stored the settings stay
			// false and Integer.MAX_VALUE.
			_allowsCellularAccess = settings.getBoolean("allowsCellularAccess", _allowsCellularAccess);
			_maxSpeed = settings.getInt("maxSpeed", _maxSpeed);

			Logger.logDebug("m3u8", String.format("loaded settings, allowsCellularAccess:%b, maxSpeed:%,d", _allowsCellularAccess, _maxSpeed));
		} catch (Exception e) {
			Logger.logDebug("m3u8", "loadSettings failed: " + e.toString());
		}
	}

	// 安全的线程Sleep
	private void mySleep(int millisecond) {
		// Negative durations return at once; an interruption is printed and cuts the sleep short
		// instead of propagating.
		if (millisecond < 0) {
			return;
		}

		try {
			Thread.sleep(millisecond);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
