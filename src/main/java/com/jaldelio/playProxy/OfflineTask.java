package com.jaldelio.playProxy;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 下载任务
 */
public class OfflineTask implements Serializable {
	/**
	 * serialVersionUID is pinned at 1L. Changing it makes tasks serialized earlier fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;
	private String _taskId;
	private String _m3u8MasterUrl;
	private String _m3u8IndexUrl;
	private String _resourceId;		// 资源id
	private int _bitrate;
	private int _bitrateIndex;
	private Date _createdDate;
	private Date _finishedDate;
	private ProxyError _proxyError;	// 错误信息（可为空）
	private int _tsTotalNum;		// ts列表总数
	/**
	 * This should not exceed _tsTotalNum. Nothing here clamps it, so getProgress would then return
	 * more than 1.
	 */
	private int _tsDownloadedNum;	// ts文件下载完成数
	private OfflineTaskStatus _status;	// 任务状态（例如：待下载，下载中，暂停，完成，失败）
	private String _saveDir;		// 任务保存目录
	/**
	 * This field is transient, so it is not serialized. After deserialization it is null until
	 * setTsTasks is called again.
	 */
	private transient List<String> _tsTasks;	// TS下载任务

	/**
	 * Gets the task id.
	 *
	 * @return the task id
	 */
	public String getTaskId() {
		return _taskId;
	}

	/**
	 * Sets the task id.
	 *
	 * @param taskId the new task id
	 */
	void setTaskId(String taskId) {
		_taskId = taskId;
	}

	/**
	 * Gets the m3u8 master url.
	 *
	 * @return the m3u8 master url
	 */
	public String getM3u8MasterUrl() {
		return _m3u8MasterUrl;
	}

	/**
	 * Sets the m3u8 master url.
	 *
	 * @param m3u8MasterUrl the new m3u8 master url
	 */
	void setM3u8MasterUrl(String m3u8MasterUrl) {
		_m3u8MasterUrl = m3u8MasterUrl;
	}

	/**
	 * Gets the m3u8 index url.
	 *
	 * @return the m3u8 index url
	 */
	public String getM3u8IndexUrl() {
		return _m3u8IndexUrl;
	}

	/**
	 * Sets the m3u8 index url.
	 *
	 * @param m3u8IndexUrl the new m3u8 index url
	 */
	void setM3u8IndexUrl(String m3u8IndexUrl) {
		_m3u8IndexUrl = m3u8IndexUrl;
	}

	/**
	 * Gets the resource id.
	 *
	 * @return the resource id
	 */
	public String getResourceId() {
		return _resourceId;
	}

	/**
	 * Sets the resource id.
	 *
	 * @param resourceId the new resource id
	 */
	void setResourceId(String resourceId) {
		_resourceId = resourceId;
	}

	/**
	 * Gets the bitrate.
	 *
	 * @return the bitrate
	 */
	public int getBitrate() {
		return _bitrate;
	}

	/**
	 * Sets the bitrate.
	 *
	 * @param bitrate the new bitrate
	 */
	void setBitrate(int bitrate) {
		_bitrate = bitrate;
	}

	/**
	 * Gets the bitrate index.
	 *
	 * @return the bitrate index
	 */
	public int getBitrateIndex() {
		return _bitrateIndex;
	}

	/**
	 * Sets the bitrate index.
	 *
	 * @param bitrateIndex the new bitrate index
	 */
	void setBitrateIndex(int bitrateIndex) {
		_bitrateIndex = bitrateIndex;
	}

	/**
	 * Gets the create date.
	 *
	 * @return the create date
	 */
	public Date getCreatedDate() {
		return _createdDate;
	}

	/**
	 * Sets the create date.
	 *
	 * @param createdDate the new created date
	 */
	void setCreatedDate(Date createdDate) {
		_createdDate = createdDate;
	}

	/**
	 * Gets the finished date.
	 *
	 * @return the finished date
	 */
	public Date getFinishedDate() {
		return _finishedDate;
	}

	/**
	 * Sets the finished date.
	 *
	 * @param finishedDate the new finished date
	 */
	void setFinishedDate(Date finishedDate) {
		_finishedDate = finishedDate;
	}

	/**
	 * Gets the proxy error.
	 *
	 * @return the proxy error
	 */
	public ProxyError getProxyError() {
		return _proxyError;
	}

	/**
	 * Sets the proxy error.
	 *
	 * @param proxyError the new proxy error
	 */
	void setProxyError(ProxyError proxyError) {
		_proxyError = proxyError;
	}

	/**
	 * Gets the progress.
	 *
	 * @return the progress
	 */
	public double getProgress() {
		// A total of zero or less returns 0 instead of dividing by it. Float division by zero
		// would give NaN or Infinity rather than throw.
		if (getTsTotalNum() <= 0) {
			return 0;
		}
		// The cast to float avoids integer division. For example, 3 of 4 segments gives 0.75, not
		// 0. Precision is float, widened to double.
		return (float)getTsDownloadedNum() / getTsTotalNum();
	}

	/**
	 * Gets the ts total num.
	 *
	 * @return the ts total num
	 */
	public int getTsTotalNum() {
		return _tsTotalNum;
	}

	/**
	 * Sets the ts total num.
	 *
	 * @param tsTotalNum the new ts total num
	 */
	void setTsTotalNum(int tsTotalNum) {
		_tsTotalNum = tsTotalNum;
	}

	/**
	 * Gets the ts downloaded num.
	 *
	 * @return the ts downloaded num
	 */
	public int getTsDownloadedNum() {
		return _tsDownloadedNum;
	}

	/**
	 * Sets the ts downloaded num.
	 *
	 * @param tsDownloadedNum the new ts downloaded num
	 */
	void setTsDownloadedNum(int tsDownloadedNum) {
		_tsDownloadedNum = tsDownloadedNum;
	}

	/**
	 * Gets the status.
	 *
	 * @return the status
	 */
	public OfflineTaskStatus getStatus() {
		return _status;
	}

	/**
	 * Sets the status.
	 *
	 * @param status the new status
	 */
	void setStatus(OfflineTaskStatus status) {
		_status = status;
	}

	/**
	 * Gets the save dir.
	 *
	 * @return the save dir
	 */
	public String getSaveDir() {
		return _saveDir;
	}

	/**
	 * Sets the save dir.
	 *
	 * @param saveDir the new save dir
	 */
	void setSaveDir(String saveDir) {
		_saveDir = saveDir;
	}

	/**
	 * Gets the ts tasks.
	 *
	 * @return the ts tasks
	 */
	List<String> getTsTasks() {
		return _tsTasks;
	}

	/**
	 * Sets the ts tasks.
	 *
	 * @param tsTasks the new ts tasks
	 */
	void setTsTasks(List<String> tsTasks) {
		_tsTasks = tsTasks;
	}
}
