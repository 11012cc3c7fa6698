/*
 * Passes one HTTP download's callbacks on to an HFDownloadListener. Progress goes straight
 * through. Success always reports code 0 with the File given to the constructor. Failure reports
 * either code -108 or the code that HFDownloadException.classifyError picks for the error,
 * depending on whether canceled was set before the failure arrived.
 */
package com.garnonia.hyperion.core.hfdownloadmanager;

import com.garnonia.hyperion.core.hfasynchttp.http.HFRequest;
import com.garnonia.hyperion.core.hfasynchttp.http.i.HFCallback;
import com.garnonia.hyperion.core.hfasynchttp.http.i.HFProgressListener;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * 文件下载响应类。
 * ［功能说明］
 * 将下载结果、下载进度转交给下载监听器。
 */
public class HFFileResponseHandler implements HFCallback, HFProgressListener{
    /** 下载监听器 */
    private HFDownloadListener listener;
    /** 下载文件  */
    private File file;
    /** 取消下载的标记 */
    private boolean canceled;

    public HFFileResponseHandler(HFDownloadListener listener, File file) {
    	this.listener = listener;
    	this.file = file;
    }
    
    /**
     * Read only in onFailed; setting it does not stop the transfer itself.
     */
    public void setCanceled(boolean canceled) {
    	this.canceled = canceled;
    }

	@Override
	public void onProgress(long current, long total) {
		listener.onProgress(current, total);
	}

	/**
	 * 请求成功执行
	 */
	public void deliverSuccess(File result, Map<String, List<String>> headers, HFRequest request) {
		// The result argument is not used: the listener always receives the constructor's file,
		// with status 0 and the response headers.
		listener.onSuccess(0, headers, file);
	}

	@Override
	public void onSuccess(Object response, Map headers, HFRequest request) {
		// The cast throws ClassCastException if the response is anything other than a File or
		// null.
		deliverSuccess((File)response, headers, request);
	}

	@Override
	public void onFailed(Exception error, HFRequest request) {
		// Cancellation overrides the real error: once canceled is true, any failure is reported as
		// -108 and the original exception is not passed on. Headers are always null on failure.
		if (canceled) {
			listener.onFailure(-108, null, new HFDownloadException(-108,"task has been canceled"), file);
		} else {
			listener.onFailure(HFDownloadException.classifyError(error), null, error, file);
		}
	}
}
