/*
 * Builds local proxy playback URLs for online m3u8 streams and for downloaded tasks, delegating to
 * the single M3u8Proxy instance, and relays proxy log events to caller-supplied error and info
 * listeners. The static initializer loads the native libraries, sets ProxyConfig defaults and
 * installs two Logger sinks: error logs with the throw tag become one error callback, and object
 * logs are forwarded as info callbacks. The failure flag and the shared key cache are reset by
 * each getPlayUrl or getPlayUrlOffline call before the proxy is asked for a URL. The last online
 * proxy URL is kept so that a later seek can rewrite its vodSeekTo parameter.
 */
package com.jaldelio.playProxy;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.jaldelio.playProxy.model.StreamLevel;
import com.jaldelio.playProxy.utils.LogSink;
import com.jaldelio.playProxy.utils.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static facade over the M3u8Proxy singleton. If loadNativeLibs throws at class init, mInitOk stays
 * false and the URL methods return unproxied input.
 */
public class PlayApi {
	/**
	 * 信息编码：所有码率
	 */
	public static final int INFO_CODE_ALL_BITRATES = 401001;
	
	/**
	 * 信息编码：当前码率
	 */
	public static final int INFO_CODE_CURRENT_BITRATE = 401002;
	
	/**
	 * 信息编码：TS域名
	 */
	public static final int INFO_CODE_TS_DOMAIN = 401003;

    /**
     * 信息编码：下载速度
     */
	public static final int INFO_CODE_DOWNLOAD_SPEED = 401004;
	
	/**
	 * Holds the URL from the most recent online getPlayUrl; while it is blank, getPlayUrl(int)
	 * returns an empty string.
	 */
	private static String mProxyUrl = "";
	private static boolean mInitOk = false;
	/**
	 * Becomes true after the first error is reported, so later error logs raise no further
	 * callbacks until getPlayUrl or getPlayUrlOffline clears it.
	 */
	private static boolean mIsFailed = false;
	/**
	 * Both listeners are static and shared; while one is null, its events are dropped by
	 * performError and performInfo.
	 */
	static OnErrorListener mOnErrorListener;
	static OnInfoListener mOnInfoListener;

	static {
		try {
			M3u8Proxy proxy = M3u8Proxy.SingletonHolder.INSTANCE;
			proxy.loadNativeLibs();
			// Set before the remaining setup; if any later step in this block throws, the catch
			// resets it to false.
			mInitOk = true;
			ProxyConfig.connectTimeoutMs = 10000;
            ProxyConfig.demandMode = true;
			Logger.setStringSink(new LogSink() {
				@Override
				public void onLog(int level, String tag, String log) {
					if (level == Log.ERROR) {
						// HTTP and UDP error tags are ignored here; only the throw tag reaches the
						// error listener.
						if (tag == "m3u8_err_http"
								|| tag == "m3u8_err_udp") {
							// ignore;
						}
						else if (tag == "m3u8_err_throw") {
							if (mIsFailed == false) {
								// The log text is parsed as the integer error code, so text that
								// is not a number makes parseInt throw NumberFormatException
								// inside the sink.
								performError(Integer.parseInt(log));
								mIsFailed = true;
							}
						}
					}
					else if (level == Log.INFO){
						// Once set here, bufferEnded is never switched back off by this class.
						if (tag == "m3u8_info_throw_BufferEnd") {
							if (!ProxyConfig.bufferEnded) {
								ProxyConfig.bufferEnded = true;
							}
						}
					}
				}
			});
			Logger.setObjectSink(new Logger.ObjectLogCallback() {
				@Override
				public void onObject(int infoCode, Object obj) {
					performInfo(infoCode, obj);
				}
			});
		} catch (Exception ex) {
			Logger.logError("m3u8", "init failed: " + ex.toString());
			mInitOk = false;
		}
	}
	
	/**
	 * 根据播放地址获取代理播放地址
	 * @param hxut 用户token
	 */
	public static String getPlayUrl(String m3u8Url, int bitrateIndex, String hxut, int mid, int vtype, int hxno, String sign, int platform, int start) {
		// Starts a new session: one error may be reported again.
		mIsFailed = false;
		Logger.logDebug("m3u8", String.format("getPlayUrl m3u8Url:%s, bitrateIndex:%d, start:%d", m3u8Url, bitrateIndex, start));
		// Clears cached keys and the TS-domain notification flag so the new stream starts without
		// state from the previous one.
		ProxyConfig.keyCache.clear();
		ProxyConfig.tsDomainNotified = false;
		
		// Drops any existing query so the fixed parameters are not duplicated; a.m3u8?x=1 with
		// bitrateIndex 2 becomes a.m3u8?pt=2&dt=3&ra=1&bi=2.
		int index = m3u8Url.indexOf("?");
		if (index >= 0) {
			m3u8Url = m3u8Url.substring(0, index);
		}
		
		m3u8Url += "?pt=2&dt=3&ra=1";
		
		// 清晰度
		if (bitrateIndex >= 0) {
			m3u8Url += "&bi=" + bitrateIndex;
		}
		
		// Token and user agent are stored in shared ProxyConfig before the proxy builds the URL.
		setHuanxiUserToken(hxut, mid, vtype, hxno, sign, platform);
		setHuanxiUserAgent("userId");
		Logger.logDebug("m3u8", String.format("play m3u8Url:%s", m3u8Url));
		
		if (mInitOk) {
			M3u8Proxy proxy = M3u8Proxy.SingletonHolder.INSTANCE;
			// The start position is passed through; the result is remembered for getPlayUrl(int).
			String url = proxy.getProxyUrl(m3u8Url, StreamLevel.RAWithLow, false, start, true);
			mProxyUrl = url;
			return url; 
		}
		else {
			return m3u8Url;
		}
	}

	/**
	 * 根据播放地址获取代理播放地址
	 * @param hxut 用户token
	 */

	public static String getPlayUrl(String m3u8Url, int bitrateIndex, String hxut, int mid, int vtype, int hxno, String sign, int platform) {
		// Same as the full overload with start 0.
		return getPlayUrl(m3u8Url, bitrateIndex, hxut, mid, vtype, hxno, sign, platform, 0);
	}

	/**
	 * Returns the last online proxy URL with vodSeekTo set to start; the result is not stored
	 * back, so each call rewrites the URL from the last online getPlayUrl.
	 */
	public static String getPlayUrl(int start) {
		Logger.logDebug("m3u8", String.format("getPlayUrl start:%d", start));
		String proxyUrl = "";
		if (!M3u8Proxy.isBlank(mProxyUrl)) {
			String name = "vodSeekTo";
			String value = String.valueOf(start);
			String url = mProxyUrl;

			// Captures the separator before vodSeekTo and any trailing ampersand so neighbouring
			// parameters survive; ?a=1&vodSeekTo=30&b=2 with start 90 becomes
			// ?a=1&vodSeekTo=90&b=2, matched case-insensitively.
			String regex = "([\\?\\&])" + name + "=([^\\&]*)(\\&?)";
			Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(url);
			if (m.find()) {
				proxyUrl = m.replaceAll(m.group(1) + name + "=" + value + m.group(3));
			}
			else {
				// With no existing vodSeekTo, it is appended after & if the URL already has a
				// query, otherwise after ?.
				if (url.contains("?")) {
					proxyUrl = url + "&" + name + "=" + value;
				}
				else {
					proxyUrl = url + "?" + name + "=" + value;
				}
			}
		}
		Logger.logDebug("m3u8", String.format("m3u8Proxy url:%s", proxyUrl));
		return proxyUrl;
	}

	/**
	 * 重置ra值。
	 */
	public static void resetRa(int lowTsCount) {
		Logger.logDebug("m3u8", String.format("resetRa lowTsCount:%d", lowTsCount));
		// Sets the low TS count in shared ProxyConfig and restarts its counter at zero.
		ProxyConfig.lowTsCount = lowTsCount;
		ProxyConfig.lowTsNumber = 0;
	}
	
	/**
	 * 获取离线播放地址
	 */
	public static String getPlayUrlOffline(Context context, String taskId) {
		// Called before the init check, so it runs even when the native libraries failed to load.
		OfflineApi.resume(context);		
		mIsFailed = false;
		Logger.logDebug("m3u8", String.format("taskId: %s", taskId));
		ProxyConfig.keyCache.clear();
		if (mInitOk) {
			M3u8Proxy proxy = M3u8Proxy.SingletonHolder.INSTANCE;
			proxy.taskId = taskId;
			String m3u8Url = "taskid://" + taskId;
			String url = proxy.getProxyUrl(m3u8Url, StreamLevel.Unavailable, false, 0);
			Logger.logDebug("m3u8", "m3u8Url: " + url);
			return url;
		}
		else {
			return taskId;
		}
	}
	
	/**
	 * Joins the fields into one key, e.g. mid 5, vtype 1, hxno 2, platform 3, sign s and hxut t
	 * give android_5_1_2_3_s_|t, then passes it to ProxyConfig.initTokens.
	 */
	static void setHuanxiUserToken(String hxut, int mid, int vtype, int hxno, String sign, int platform) {

		StringBuilder builder = new StringBuilder();
		builder.append("android_");
		builder.append(mid);
		builder.append("_");
		builder.append(vtype);
		builder.append("_");
		builder.append(hxno);
		builder.append("_");
		builder.append(platform);
		builder.append("_");
		builder.append(sign);
		builder.append("_|");
		builder.append(hxut);

		String key = builder.toString();
		ProxyConfig.initTokens(key);
		Logger.logDebug("m3u8", String.format("setUserToken hxut:%s, mid:%d, vtype:%d, hxno:%d, sign:%s, platform:%d", hxut, mid, vtype, hxno, sign, platform));
	}
	
	static void setHuanxiUserAgent(String userId) {
		// Produces hx|android|device model|ProxyConfig.version|userId.
		ProxyConfig.userAgent = String.format("hx|android|%s|%s|%s", Build.MODEL, ProxyConfig.version, userId);
	}
	
	public static void stopProxyServer() {
		// Clearing the stored URL makes getPlayUrl(int) return an empty string until a new online
		// URL is built.
		mProxyUrl = "";
		M3u8Proxy.SingletonHolder.INSTANCE.stopProxy();
	}
	
	/**
	 * 设置错误监听器
	 */
	public static void setOnErrorListener(OnErrorListener listener) {
		mOnErrorListener = listener;
	}
	
	/**
	 * 设置信息通知监听器
	 */
	public static void setOnInfoListener(OnInfoListener listener) {
		mOnInfoListener = listener;
	}

	protected static void performError(int errorCode) {
		// With no listener set, the event is neither logged nor delivered.
		if (mOnErrorListener != null) {
			Logger.logDebug("m3u8", String.format("raised error:%d", errorCode));
			mOnErrorListener.onError(errorCode);
		}
	}

	protected static void performInfo(int infoCode, Object obj) {
		if (mOnInfoListener != null) {
			Logger.logDebug("m3u8", String.format("raised info:%d", infoCode));
			mOnInfoListener.onInfo(infoCode, obj);
		}
	}

	/**
	 * 错误监听器
	 */
	public interface OnErrorListener {
		public void onError(int errorCode);
	}

	/**
	 * 信息通知监听器
	 */
	public interface OnInfoListener {
		public void onInfo(int infoCode, Object obj);
	}
}
