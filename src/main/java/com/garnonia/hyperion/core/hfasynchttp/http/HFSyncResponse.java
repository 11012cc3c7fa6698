/*
 * Holds a synchronous response as plain fields: a string or stream body tagged with its response
 * type, plus headers, a status code and a success flag. The static from method builds one from an
 * asynchronous result and picks the body slot by the runtime type of that result.
 */
package com.garnonia.hyperion.core.hfasynchttp.http;

import com.garnonia.hyperion.core.hfasynchttp.http.i.HFResult;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

@Deprecated
public class HFSyncResponse {

	private HFHttpClient.RESPONSE_TYPE syncType;
	private String contentByString;
	private InputStream contentByStream;

	private Map<String, List<String>> headerMap;
	private int statusCode;

	private boolean success;

	public InputStream getContentByStream() {
		return contentByStream;
	}

	public void setContentByStream(InputStream contentByStream) {
		this.contentByStream = contentByStream;
	}

	public String getContentByString() {
		return contentByString;
	}

	public void setContentByString(String contentByString) {
		this.contentByString = contentByString;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public HFHttpClient.RESPONSE_TYPE getSyncType() {
		return syncType;
	}

	public void setSyncType(HFHttpClient.RESPONSE_TYPE syncType) {
		this.syncType = syncType;
	}

	public Map<String, List<String>> getHeaderMap() {
		return headerMap;
	}

	public void setHeaderMap(Map<String, List<String>> headerMap) {
		this.headerMap = headerMap;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public boolean getSuccess() {
		return success;
	}

	public static HFSyncResponse from(HFResult<?> response) {
		HFSyncResponse result = new HFSyncResponse();
		Exception ex = response.error();
		// Success means only that the result carries no error; the status code is not checked
		// here.
		result.success = ex == null;
		if (result.success) {
			Object r = response.result();
			if (r instanceof InputStream) {
				result.setContentByStream((InputStream) r);
				result.setSyncType(HFHttpClient.RESPONSE_TYPE.STREAM);
			} else if (r instanceof String) {
				result.setContentByString((String) r);
				result.setSyncType(HFHttpClient.RESPONSE_TYPE.STRING);
			} else {
				// A result that is neither a stream nor a string is stored as text and gets status
				// -1, and the method returns early, so the headers stay null and the sync type is
				// left unset.
				result.setContentByString("UnkownTypeResult:" + r);
				result.statusCode = -1;
				return result;
			}
		} else {
			// On failure the error message becomes the string body and the sync type stays null,
			// while headers and status are still copied below.
			result.setContentByString(ex.getLocalizedMessage());
		}
		result.headerMap = response.headers();
		result.statusCode = response.statusCode();
		return result;
	}

}
