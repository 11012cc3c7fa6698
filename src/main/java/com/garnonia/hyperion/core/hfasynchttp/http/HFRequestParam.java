/*
 * Holds request settings in thread-safe maps (query or form parameters, headers, files and byte
 * arrays to upload, a JSON string, a download file, a tag and a request type) and converts them
 * into an HFRequest. Maps are created lazily on the first add, and null parameter or header values
 * are stored as empty strings. buildRequest() uses the type to choose the path: POST and UPLOAD
 * become POST requests with a JSON, form or multipart body, while every other type, including
 * null, becomes a GET with query parameters and an optional download target.
 */
package com.garnonia.hyperion.core.hfasynchttp.http;

import android.text.TextUtils;

import com.garnonia.hyperion.core.hfasynchttp.http.i.HFMediaType;
import com.garnonia.hyperion.core.hfasynchttp.http.i.HFProgressListener;
import com.garnonia.hyperion.core.hfasynchttp.http.i.HFRequestBody;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 封装
 * 网络请求的请求参数,主要是hashmap
 * 请求的url放在HFRequest对象中
 *
 * @deprecated use {@link HFRequest.Builder} instead
 */
@Deprecated
public class HFRequestParam {

	/**
	 * ConcurrentHashMap rejects null values, which is why addParams() and addHeader() turn a null
	 * value into "".
	 */
	private ConcurrentHashMap<String, String> params;
	private ConcurrentHashMap<String, String> headers;
	private ConcurrentHashMap<String, File> uploadFiles;
	private ConcurrentHashMap<String, byte[]> uploadBytes;
	private String jsonString;
	private File downloadFile;

	private Object tag;

	private HFHttpClient.TYPE type;

	public HFRequestParam addParams(String key, String value) {

		if (!TextUtils.isEmpty(key)) {
			// Empty or null keys are skipped entirely; a repeated key replaces the earlier value.
			if (value == null)
				value = "";

			if (params == null) {
				params = new ConcurrentHashMap<String, String>();
			}
			params.put(key, value);
		}

		return this;
	}

	public ConcurrentHashMap<String, String> getParams() {
		return params;
	}

	public HFRequestParam setJsonString(String jsonString) {
		if (jsonString != null) {
			this.jsonString = jsonString;
		}
		return this;
	}

	public String getJsonString() {
		return this.jsonString;
	}

	public HFRequestParam addDownloadFile(File downloadFile) {
		if (downloadFile != null) {
			this.downloadFile=downloadFile;
		}
		return this;
	}

	public File getDownloadFile() {
		return this.downloadFile;
	}

	/**
	 * @param key  请求参数键
	 * @param file 上传的文件
	 * @return
	 */
	public HFRequestParam addUploadFile(String key, File file) {

		if (!TextUtils.isEmpty(key) && file != null) {

			if (uploadFiles == null) {
				uploadFiles = new ConcurrentHashMap<String, File>();
			}

			uploadFiles.put(key, file);
		}

		return this;
	}

	public ConcurrentHashMap<String, File> getUploadFile() {
		return this.uploadFiles;
	}

	/**
	 * @param key   上传数据的键值
	 * @param bytes
	 * @return
	 */
	public HFRequestParam addUploadByte(String key, byte[] bytes) {

		if (!TextUtils.isEmpty(key) && bytes != null) {

			if (uploadBytes == null) {
				uploadBytes = new ConcurrentHashMap<String, byte[]>();
			}

			uploadBytes.put(key, bytes);
		}

		return this;
	}

	public ConcurrentHashMap<String, byte[]> getUploadByte() {
		return this.uploadBytes;
	}

	public HFRequestParam addHeader(String key, String value) {

		if (!TextUtils.isEmpty(key)) {
			if (value == null)
				value = "";

			if (headers == null) {
				headers = new ConcurrentHashMap<String, String>();
			}
			headers.put(key, value);
		}

		return this;
	}

	public ConcurrentHashMap<String, String> getHeaders() {
		return headers;
	}

	public HFRequestParam setTag(Object id) {

		this.tag = id;

		return this;
	}

	public Object getTag() {
		// Without an explicit tag the object itself serves as the tag, so each instance has a
		// distinct non-null tag.
		return (tag == null) ? this : tag;
	}

	public HFRequestParam setType(HFHttpClient.TYPE type) {
		this.type = type;
		return this;
	}

	public HFHttpClient.TYPE getType() {
		return this.type;
	}

	/**
	 * @param isEncode 是否进行UTF-8编码 ，请求url应该是没进行过编码的
	 * @return
	 */
	public  String getSortUrlParamString(boolean isEncode) {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			// Keys are copied and sorted so the output order does not depend on map iteration; for
			// {b:"x y", a:"1"} with encoding the result is "a=1&b=x+y".
			List<String> keys = new ArrayList<String>(params.size());
			keys.addAll(params.keySet());
			Collections.sort(keys);
			boolean first = true;
			for (String key : keys) {
				String value;
				if (isEncode) {
					try {
						value = URLEncoder.encode(params.get(key), "utf-8");
					} catch (UnsupportedEncodingException e) {
						value = params.get(key);
					}
				} else {
					value = params.get(key);
				}
				// Entries whose value is empty are left out, so parameters added with a null value
				// never appear in this string.
				if (value == null || TextUtils.isEmpty(value)) {
					continue;
				}
				if (!first) {
					sb.append("&");
				}
				sb.append(key);
				sb.append("=");
				sb.append(value);
				first = false;
			}
		}
		return sb.toString();
	}

	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder();
		sb.append("HFRequestParam{");

		String urlParams = formatMap(params, "urlParam");
		if (!TextUtils.isEmpty(urlParams)) {
			sb.append(urlParams);
		}

		String headParams = formatMap(headers, "headParam");
		if (!TextUtils.isEmpty(headParams)) {
			sb.append(headParams);
		}

		if (uploadFiles != null) {
			Iterator<Map.Entry<String, File>> iterator = uploadFiles.entrySet().iterator();
			StringBuilder ups = new StringBuilder();
			ups.append(",{uploadFile = [");

			boolean hasUploadFiles = false;
			while (iterator.hasNext()) {
				Map.Entry<String, File> entry = iterator.next();

				String key = entry.getKey();
				File value = entry.getValue();
				// Each upload file is shown by its absolute path; the order follows map iteration
				// and is not sorted.
				ups.append(key).append("=").append(value.getAbsolutePath());

				if (iterator.hasNext()) {
					ups.append(",");
				}

				hasUploadFiles = true;
			}

			ups.append("]}");

			if (hasUploadFiles) {
				sb.append(ups.toString());
			}

		}

		if (downloadFile != null) {
			sb.append(",").append("{ downloadFile = ").append(downloadFile).append("}");
		}

		if (!TextUtils.isEmpty(jsonString)) {
			sb.append(",").append("{ jsonString = ").append(jsonString).append("}");
		}

		if (tag != null) {
			sb.append(",").append("{ tag = ").append(tag.toString()).append("}");
		}

		if (type != null) {
			sb.append(",").append("{ type = ").append(type.toString()).append("}");
		}


		return sb.toString();
	}

	/**
	 * 将map格式化为 ",{name = [key=value,...]}"，map为null时返回null
	 */
	private String formatMap(ConcurrentHashMap<String, String> map, String name) {

		// needRtn distinguishes a null map (returns null, which toString() skips) from an empty
		// map (returns ",{name = []}").
		boolean needRtn = false;
		StringBuilder sb = new StringBuilder();

		if (map != null) {

			needRtn = true;

			sb.append(",").append("{").append(name).append(" = [");
			Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
			boolean first = true;

			while (iterator.hasNext()) {

				if (first) {
					first = false;
				} else {
					sb.append(",");
				}

				Map.Entry<String, String> entry = iterator.next();
				String key = entry.getKey();
				String value = entry.getValue();
				sb.append(key).append("=").append(value);

			}

			sb.append("]}");
		}

		return needRtn ? sb.toString() : null;
	}


	/**
	 * 用于将当前参数转变为网络请求的request
	 * @see com.garnonia.hyperion.core.hfasynchttp.http.HFRequest
	 *
	 * @param url
	 * @param progressListener
	 * @return
	 */
	HFRequest buildRequest(String url, HFProgressListener progressListener) {
		// Only POST and UPLOAD build a POST request; a null type or any other type is treated as
		// GET.
		boolean isGetRequest = !(this.type == HFHttpClient.TYPE.POST || this.type == HFHttpClient.TYPE.UPLOAD);
		HFRequest.Builder builder = new HFRequest.Builder();
		// A missing tag is replaced by the current time in milliseconds and stored back, so later
		// getTag() calls return that value instead of this object.
		if (this.tag == null)
			this.tag = System.currentTimeMillis();

		builder.url(url).progress(progressListener).tag(this.tag);

		if (headers != null)
		{
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				builder.header(entry.getKey(), entry.getValue());
			}
		}

		if (isGetRequest) {
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					builder.param(entry.getKey(), entry.getValue());
				}
			}

			if (downloadFile != null) {
				// Downloads are built with resume enabled and renaming disabled.
				builder.downloadTo(downloadFile, true, false);
			}


			return builder.get().build();

		} else {
			if (this.type == HFHttpClient.TYPE.POST) {
				// A JSON string takes priority and params are then ignored; with neither set the
				// builder has no body, and createRequest() turns it into a GET.
				if (jsonString != null)
					builder.body("application/json; charset=utf-8", jsonString);
				else if (params != null) {
					for (Map.Entry<String, String> entry : params.entrySet()) {
						builder.form(entry.getKey(), entry.getValue());
					}
				}
			} else {
				//HFHttpClient.TYPE.UPLOAD == type
				builder.multipartType(HFMediaType.parse("multipart/form-data"));
				if (params != null) {
					for (Map.Entry<String, String> entry : params.entrySet()) {
						builder.multipart(entry.getKey(), entry.getValue());
					}
				}

				if (uploadFiles != null) {
					for (Map.Entry<String, File> entry : uploadFiles.entrySet()) {
						// The file's own name is sent as the part's file name and is also used to
						// guess its MIME type.
						builder.multipart(entry.getKey(),
								entry.getValue().getName(),
								entry.getValue());
					}
				}

				if (uploadBytes != null) {
					for (Map.Entry<String, byte[]> entry : uploadBytes.entrySet()) {
						// Byte arrays use their key as both field name and file name and are
						// always sent as application/octet-stream.
						builder.multipart(entry.getKey(), entry.getKey(), HFRequestBody.create(HFMediaType.parse("application/octet-stream"), entry.getValue()));
					}
				}

			}

			return builder.post().build();
		}

	}


}
