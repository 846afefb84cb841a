/*
 * Immutable, serializable error value holding a code and a message; Create either takes both
 * explicitly or looks the message up in a static table of known codes, falling back to a generic
 * unknown-error text.
 */
package com.jaldelio.playProxy;

import android.util.SparseArray;

import java.io.Serializable;

/**
 * 错误消息
 */
public class ProxyError implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Filled once by the static block and read by the code-only constructor.
	 */
	private static SparseArray<String> _errCodeMsg = null;
	static {
		_errCodeMsg = new SparseArray<String>();
		_errCodeMsg.put(-8001, "请求或解析 m3u8 时发生错误");
		_errCodeMsg.put(-8002, "任务已存在");
		_errCodeMsg.put(-8003, "m3u8 ts 列表为空");
		_errCodeMsg.put(-8004, "鉴权失败");
		_errCodeMsg.put(-8101, "下载失败");
	}

	private final int errorCode;
	private final String errorMessage;

	private ProxyError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	private ProxyError(int errorCode) {
		this.errorCode = errorCode;
		// SparseArray.get returns null for an absent key, so Create(-9999) gets the fallback
		// message.
		String msg = _errCodeMsg.get(errorCode);
		if (msg != null) {
			this.errorMessage = msg;
		} else {
			this.errorMessage = "未知错误";
		}
	}

	public static ProxyError Create(int errorCode, String errorMessage) {
		return new ProxyError(errorCode, errorMessage);
	}

	public static ProxyError Create(int errorCode) {
		return new ProxyError(errorCode);
	}

	/**
	 * 错误码
	 */
	public int getErrorCode() {
		return this.errorCode;
	}

	/**
	 * 错误消息
	 */
	public String getErrorMessage() {
		return this.errorMessage;
	}
}
