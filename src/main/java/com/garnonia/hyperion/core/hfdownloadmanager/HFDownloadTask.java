/*
 * Runs one download on the manager's shared HTTP client. An inner listener records progress and
 * the result, then passes each event on to the caller's listener. The manager must already have
 * counted a connection for this task before calling execute. finish gives that connection back by
 * decrementing the count under the manager's lock, then calls pick. The count only drops when a
 * success or failure callback arrives.
 */
package com.garnonia.hyperion.core.hfdownloadmanager;

import com.garnonia.hyperion.core.hfasynchttp.http.HFRequest;
import com.garnonia.hyperion.core.hflog.HFLogger;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * 下载任务.
 * ［功能说明］
 * 用下载管理器的HFHttpClient把url下载到本地文件，进度和结果交给监听器；
 * 结束（成功或失败）时释放管理器的下载连接，使队列中的下一个任务开始。
 */
public class HFDownloadTask {
    private final String taskId;
    private final String url;
    private final String localUrl;
    private final HFDownloadListener listener;
    private final HFFileResponseHandler responseHandler;
    /**
     * done, success and progress are volatile, so a reader on another thread sees the latest
     * value.
     */
    private volatile boolean done;
    private volatile boolean success;
    private volatile int progress;

    public HFDownloadTask(String taskId, String url, String localUrl, HFDownloadListener listener) {
        this.taskId = taskId;
        this.url = url;
        this.localUrl = localUrl;
        this.listener = listener;
        // The handler saves to localUrl's file and reports only to TaskListener, never straight to
        // the caller's listener.
        this.responseHandler = new HFFileResponseHandler(new TaskListener(), new File(localUrl));
    }

    public String getTaskId() {
        return taskId;
    }

    public boolean isDone() {
        return done;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * @return 下载进度百分比
     */
    public int getProgress() {
        return progress;
    }

    public void setCanceled(boolean canceled) {
        // Only flags the response handler; the task itself keeps no cancel state.
        responseHandler.setCanceled(canceled);
    }

    /**
     * 开始下载（异步），由下载管理器在占用一个下载连接后调用
     */
    void execute() {
        HFDownloadTaskManager manager = HFDownloadTaskManager.getInstance();
        // The request is tagged with taskId and reports progress to the same handler that receives
        // the result.
        HFRequest request = new HFRequest.Builder()
                .url(url)
                .header("User-Agent", manager.getUserAgent())
                .tag(taskId)
                .downloadTo(localUrl)
                .progress(responseHandler)
                .build();
        request.enqueue(manager.getHttpClient(), responseHandler);
    }

    /**
     * 任务结束：记录结果并释放下载连接
     */
    private void finish(boolean success) {
        // success is written before done, so a reader that sees done as true also sees the final
        // success value.
        this.success = success;
        this.done = true;
        HFDownloadTaskManager manager = HFDownloadTaskManager.getInstance();
        // The decrement happens under the manager's monitor, so two tasks finishing at once cannot
        // lose a decrement.
        synchronized (manager) {
            manager.setConnNum(manager.getConnNum() - 1);
        }
        // pick runs after the lock is released, so the next queued task can take the freed
        // connection.
        manager.pick();
    }

    private class TaskListener implements HFDownloadListener {

        @Override
        public void onSuccess(int statusCode, Map<String, List<String>> headers, File saveFile) {
            // Progress is forced to 100 even when the total was unknown. finish runs before the
            // caller's callback, so isDone is already true inside it and the next task may already
            // be starting.
            progress = 100;
            finish(true);
            listener.onSuccess(statusCode, headers, saveFile);
        }

        @Override
        public void onFailure(int statusCode, Map<String, List<String>> headers, Throwable throwable, File saveFile) {
            HFLogger.e("HFDownloadTask", "download " + taskId + " failed: " + statusCode);
            finish(false);
            listener.onFailure(statusCode, headers, throwable, saveFile);
        }

        @Override
        public void onProgress(long current, long total) {
            if (total > 0) {
                // Example: 512 of 2048 bytes gives 25. An unknown total (-1) leaves the previous
                // value unchanged.
                progress = (int) (current * 100 / total);
            }
            listener.onProgress(current, total);
        }

        @Override
        public void onRetry(int retryCount) {
            listener.onRetry(retryCount);
        }
    }
}
