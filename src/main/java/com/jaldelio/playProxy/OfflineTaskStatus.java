/*
 * Enumerates the lifecycle states of a download task, each paired with a fixed integer from 0 to 4
 * that getValue returns.
 */
package com.jaldelio.playProxy;

/**
 * 下载任务下载状态（例如：初始化完成，已启动，已暂停，已完成，失败）
 */
public enum OfflineTaskStatus {
    /** 初始化完成 */
    ready(0),
    /** 已启动 */
    running(1),
    /** 已暂停 */
    paused(2),
    /** 已完成 */
    finished(3),
    /** 失败 */
    failed(4);

	private final int value;

	public final int getValue() {
		return value;
	}

	OfflineTaskStatus(int value) {
		this.value = value;
	}
}
