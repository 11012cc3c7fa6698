/*
 * Keeps one download queue for the whole process. addDownloadTask registers a task's id, appends
 * the task and marks it not yet started in taskStates. pick then takes the first task whose state
 * is false, flips that state to true and runs the task on a new thread while connNum is below
 * maxConnNum. taskList, taskIdSet and taskStates are shared state, guarded by the instance lock in
 * most methods. stop cancels the shared client and every task, then empties all three collections.
 * The query methods find a task by a linear search of taskList, so a task dropped by stop is no
 * longer found.
 */
package com.garnonia.hyperion.core.hfdownloadmanager;

import android.text.TextUtils;

import com.garnonia.hyperion.core.hfasynchttp.http.HFHttpClient;
import com.garnonia.hyperion.core.hflog.HFLogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * 下载管理器.
 * ［功能说明］
 * 负责将下载任务加入下载任务列表，取出未执行的任务执行并维护执行的任务数量。
 */
public class HFDownloadTaskManager {
	/**
	 * Created lazily by getInstance and never reset here, so queue state lasts as long as the
	 * process.
	 */
	private static HFDownloadTaskManager instance;

	private static final String logTag = HFDownloadTaskManager.class.getSimpleName();
	/** 版本号 */
	public static final String VERSION = "1";
	/** 下载器 user agent */
	private String userAgent = "HFDownloader_V" + VERSION;
	/** 默认最大下载连接个数 */
	private int maxConnNum = 5;
	/** 当前正在下载的任务数 */
	private int connNum;

	/** 任务队列 */
	private LinkedList<HFDownloadTask> taskList = new LinkedList<HFDownloadTask>();
	/** taskId集合 */
	private Set<String> taskIdSet = new HashSet<String>();
	/** 记录存储所有任务的状态 */
	private HashMap<String, Boolean> taskStates = new HashMap<String, Boolean>();
	/** 全部下载任务完成之后的状态：全部成功 */
	private boolean allSuccess = false;
	/** 全部下载任务是否完成 */
	private boolean allDone = false;
	/** 网络连接 */
	private HFHttpClient httpClient;

	/** 构造函数 */
	private HFDownloadTaskManager() {
	}

	/**
	 * 获取单例.
	 * 
	 * @return HFDownloadTaskManager
	 */
	public static synchronized HFDownloadTaskManager getInstance() {
		// getInstance is static synchronized, so concurrent first calls build only one manager.
		if (null == instance) {
			instance = new HFDownloadTaskManager();
		}
		return instance;
	}

	/**
	 * Returns the live set, not a copy; adding to it directly skips the false entry that
	 * registerTaskId writes into taskStates.
	 */
	public synchronized Set<String> getTaskIdSet() {
		return taskIdSet;
	}

	/**
	 * Returns the same list that stop empties and that the lookups search.
	 */
	public synchronized LinkedList<HFDownloadTask> getTaskList() {
		return taskList;
	}

	public synchronized boolean isAllDone() {
		return allDone;
	}

	public synchronized void setAllDone(boolean allDone) {
		this.allDone = allDone;
	}

	public synchronized boolean isAllSuccess() {
		return allSuccess;
	}

	public synchronized void setAllSuccess(boolean allSuccess) {
		this.allSuccess = allSuccess;
	}

	public synchronized int getConnNum() {
		return connNum;
	}

	/**
	 * pick raises connNum when it starts a task, and this class never lowers it. pick starts tasks
	 * only while connNum stays below maxConnNum, so whoever finishes a download has to decrement
	 * it through this setter.
	 */
	public synchronized void setConnNum(int num) {
		this.connNum = num;
	}

	/**
	 * 任务列表中是否存在该ID的下载任务.
	 */
	public boolean containsTask(String taskId) {
		/** 开始搜寻该ID的下载任务 */
		for (HFDownloadTask task : taskList) {
			// Compares the task's id with equals, so a null taskId argument yields false as long
			// as stored ids are non-null.
			if (task.getTaskId().equals(taskId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 创建下载任务.用完后请保存对象引用
	 * 
	 * @param taskId  任务id
	 * @param url  下载请求地址  
	 * @param localUrl 本地文件存储路径
	 * @param listener 下载监听 
	 * @return HFDownloadTask 下载任务
	 */
	public HFDownloadTask requestTask(String taskId, String url, String localUrl, HFDownloadListener listener) {
		// Only taskList is searched, so after stop a fresh object is built even for an id used
		// before.
		for (HFDownloadTask task : taskList) {
			if (task.getTaskId().equals(taskId)) {
				// 任务列表中已经存在同样的taskId
				return task;
			}
		}
		// 创建新的HFDownloadTask
		HFDownloadTask newTask = new HFDownloadTask(taskId, url, localUrl, listener);
		// The new task is not queued; it can run only after it is passed to addDownloadTask.
		return newTask;
	}

	/**
	 * 添加下载任务.
	 * 
	 * @param task
	 *            下载任务 < HFDownloadTask
	 */
	public synchronized void addDownloadTask(HFDownloadTask task) {
		// registerTaskId returns true when the id is already known. For a known id whose task is
		// not done, nothing is queued and pick only gets a chance to start some other pending
		// task. For a new id, or a known id whose task is done, the task is appended and its state
		// is reset to false, so findPendingTask treats it as waiting.
		if (registerTaskId(task.getTaskId()) && !task.isDone()) {
			/** 直接分配进入执行 */
			pick();
		} else {
			setAllDone(false); // 重置标记，因为队列中有未完成的下载任务
			setAllSuccess(false);
			taskList.addLast(task);
			taskStates.put(task.getTaskId(), false);
			/** 分配执行 */
			pick();
		}
	}

	/**
	 * 设置任务状态.
	 * 
	 * @param taskID
	 *            任务ID < String
	 * @param state
	 *            任务状态 < boolean
	 */
	public synchronized void setTaskState(String taskID, Boolean state) {
		HFLogger.d(logTag, "set state of taskid " + taskID + ": " + state);
		// true means takeNextTask has handed the task out; false means it is waiting. Any existing
		// value is overwritten.
		taskStates.put(taskID, state);
	}

	/**
	 * 获取任务状态.
	 * 
	 * @param taskID
	 *            任务ID < String
	 * @return boolean 任务状态
	 */
	public synchronized boolean getTaskState(String taskID) {
		HFLogger.d(logTag, "get state of taskid " + taskID + ": " + taskStates.get(taskID));
		// The map value is unboxed, so an id that was never registered, or was cleared by stop,
		// throws NullPointerException instead of returning false.
		return taskStates.get(taskID);
	}

	/**
	 * 获取任务当前进度.
	 * 
	 * @param taskId
	 *            任务ID < String
	 * @return int 任务当前进度. -1:该taskId不存在
	 */
	public int getTaskProgress(String taskId) {
		// Returns the progress of the first queued task with this id; it returns -1 only when none
		// matches, which includes every id after stop.
		for (HFDownloadTask task : taskList) {
			if (task.getTaskId().equals(taskId)) {
				return task.getProgress();
			}
		}
		return -1;
	}

	/**
	 * 任务是否已经处理结束（正常或异常）.
	 * 
	 * @param taskId
	 *            任务ID < String
	 * @return boolean true:任务已经完成。false:没有完成
	 * @throws HFDownloadException
	 *             无此taskId时抛出异常
	 */
	public synchronized boolean isTaskDone(String taskId) throws HFDownloadException {
		boolean done;
		for (HFDownloadTask task : taskList) {
			if (task.getTaskId().equals(taskId)) {
				done = task.isDone();
				return done;
			}
		}
		// Thrown with code -109 when no queued task carries the id, so callers must catch it
		// rather than expect false.
		throw new HFDownloadException(-109);
	}

	/**
	 * 任务是否已经成功.
	 * 
	 * @param taskId
	 *            任务ID < String
	 * @return boolean true:任务成功。false:没有成功
	 * @throws HFDownloadException
	 *             无此taskId时抛出异常
	 */
	public synchronized boolean isTaskSuccess(String taskId) throws HFDownloadException {
		boolean isSuccess;
		for (HFDownloadTask task : taskList) {
			if (task.getTaskId().equals(taskId)) {
				isSuccess = task.isSuccess();
				return isSuccess;
			}
		}
		throw new HFDownloadException(-109);
	}
	
	/**
	 * 查找状态是false，即没有执行过的任务.
	 * 必须在保证线程安全的情况下调用
	 * @return HFDownloadTask 下载任务 
	 */
	private synchronized HFDownloadTask findPendingTask() {
		// Scans in queue order, so the oldest task still marked false is chosen first.
		for (HFDownloadTask task : taskList) {
			if (!getTaskState(task.getTaskId())) {
				return task;
			}
		}
		return null;
	}

	/**
	 * 注册任务id.
	 * 
	 * @param taskId
	 *			  任务ID < String
	 * @return boolean true:已经存在该Id false:没有该Id 
	 */
	private synchronized boolean registerTaskId(String taskId) {
		// For a new id this also writes false into taskStates, so getTaskState works on the id
		// before the task is queued.
		if (taskIdSet.contains(taskId)) {
			// 已经存在同样的taskId
			return true;
		} else {
			// 不存在taskId,则注册taskId添加到taskIdSet中。
			HFLogger.i("下载管理器增加下载任务：" + taskId);
			taskIdSet.add(taskId);
			taskStates.put(taskId, false); // 默认未完成
			return false;
		}
	}
	
	/**
	 * 下载任务即将运行时取出下载任务.
	 */
	private synchronized HFDownloadTask takeNextTask() {
		HFDownloadTask task = findPendingTask();
		if (null != task) {
			HFLogger.i("取出任务" + task.getTaskId());
			// Marking the task true before returning is what keeps a later pick from handing the
			// same task to a second thread.
			setTaskState(task.getTaskId(), true); // 将其状态设为true
			return task;
		}
		return null;
	}
	/**
	 * 停止管理器中正在下载的任务.
	 */
	public synchronized void stop() {
		// The shared client cancels its requests first, then each task is flagged. Clearing the
		// ids lets the same ids be added afresh. allSuccess is left as it was.
		getHttpClient().cancelAll();
		for (HFDownloadTask task : taskList) {
			task.setCanceled(true);
		}
		while (taskList.size() > 0) {
			taskList.removeFirst();
		}
		
		setAllDone(true); // 管理器恢复空闲
		taskIdSet.clear();
		taskStates.clear();
	}
	
	/**
	 * 从任务列表取出下载任务进行下载.
	 * 若下载链接已经占满最大并发，或不存在未执行的任务则什么都不做 
	 */
	public synchronized void pick() {
		// One call starts at most one task. With maxConnNum 5 and connNum 5, nothing starts until
		// connNum is lowered and pick is called again.
		if (getConnNum() < maxConnNum) {
			final HFDownloadTask task = takeNextTask();
			if (null != task) {
				// 在分配时（持锁）占用连接，线程中再加会丢失计数并超过最大并发
				setConnNum(connNum + 1);
				new Thread() {
					@Override
					public void run() {
						HFLogger.i(logTag, "执行任务：" + task.getTaskId());
						// Exceptions from execute are only logged; the thread ends and no state in
						// the manager changes.
						try {
							task.execute();
						} catch (Exception e) {
							HFLogger.e(logTag, e);
						}
					};
				}.start();
			}
		}
	}

	/**
	 * 下载器设置重试和超时
	 * 调用 HFHttpClient.setRetryOnConnectionFailure(boolean) 和 HFHttpClient.setTimeOut(int)
	 * @param retries 大于0时重试，其他数值时不设置重试
	 * @param timeout
	 */
	public void setMaxRetriesAndTimeout(int retries, int timeout) {
		// Only whether retries is positive matters: 1 and 10 both just switch retry on, while 0 or
		// less leaves the earlier setting unchanged.
		if (retries > 0) {
			getHttpClient().setRetryOnConnectionFailure(true);
		}
		getHttpClient().setTimeOut(timeout);
	}
	
	/**
	 * 设置下载超时
	 * @param timeout
	 */
	public void setTimeout(int timeout) {
		getHttpClient().setTimeOut(timeout);
	}
	
	HFHttpClient getHttpClient() {
		if (null == httpClient) {
			// Rechecks under the manager's lock, so two threads calling first do not each build a
			// client.
			synchronized (HFDownloadTaskManager.this) {
				if (httpClient == null) {
					httpClient = new HFHttpClient();
				}
			}
		}
		return httpClient;
	}

	String getUserAgent() {
		return userAgent;
	}

	/**
	 * 外部设置http网络连接
	 * @param httpClient
	 */
	public void setHttpClient(HFHttpClient httpClient) {
		// A null argument is ignored and the current client is kept; if there is none yet,
		// getHttpClient still builds the default one.
		if (null != httpClient) {
			this.httpClient = httpClient;
		}
	}

	public void setUserAgent(String userAgent) {
		// A null or empty value is ignored, which keeps the default built from VERSION.
		if (!TextUtils.isEmpty(userAgent)) {
			this.userAgent = userAgent;
		}
	}
}
