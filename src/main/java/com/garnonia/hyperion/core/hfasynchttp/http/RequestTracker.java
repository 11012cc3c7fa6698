/*
 * Keeps a list of in-flight requests so they can be cancelled by tag, by URL or all at once, and
 * forwards start and end events to an optional listener. wrapCallback registers a request and
 * returns a callback that removes the request from the list before calling the user's callback.
 * That call is posted to the main thread, except for successful stream results.
 */
package com.garnonia.hyperion.core.hfasynchttp.http;

import android.text.TextUtils;

import com.garnonia.hyperion.core.hfasynchttp.http.i.HFCallback;
import com.garnonia.hyperion.core.hfasynchttp.http.i.HFRequestListener;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

class RequestTracker implements HFRequestListener {
	private HFRequestListener listener;
	/**
	 * The copy-on-write list lets the cancel methods iterate while callbacks on other threads
	 * remove entries, without a ConcurrentModificationException.
	 */
	private List<HFRequest> requests = new CopyOnWriteArrayList<HFRequest>();

	void addRequest(HFRequest req) {
		requests.add(req);
	}

	void cancelByTag(Object tag) {
		if (tag != null) {
			// Matches are gathered first and removed afterwards, so the list is not changed during
			// the scan; a null tag cancels nothing.
			List<HFRequest> list = new ArrayList<HFRequest>();
			for (HFRequest request : requests) {
				if (isEqualOrBothNull(request.tag(), tag)) {
					list.add(request);
				}
			}
			for (HFRequest r : list) {
				requests.remove(r);
				r.cancel();
			}
		}
	}

	void cancelByUrl(String url) {
		// A null or empty URL cancels nothing; other URLs are matched with equals.
		if (!TextUtils.isEmpty(url)) {
			List<HFRequest> list = new ArrayList<HFRequest>();
			for (HFRequest request : requests) {
				if (isEqualOrBothNull(request.url(), url)) {
					list.add(request);
				}
			}
			for (HFRequest r : list) {
				requests.remove(r);
				r.cancel();
			}
		}
	}

	void cancelAll() {
		// The snapshot fixes which requests are cancelled, and removeAll then drops only those, so
		// requests added in the meantime stay tracked.
		ArrayList<HFRequest> list = new ArrayList<HFRequest>(requests);
		for (HFRequest r : list) {
			r.cancel();
		}
		requests.removeAll(list);
	}

	void removeRequest(HFRequest request) {
		requests.remove(request);
	}

	private static boolean isEqualOrBothNull(Object a, Object b) {
		return (a == b) || (a != null && (a.equals(b)));
	}

	<T> HFResponseFactory.HFTypedCallback<T> wrapCallback(final HFRequest request, final HFCallback<T> callback) {
		// The request is tracked from the moment its callback is wrapped until a success or
		// failure delivery removes it.
		addRequest(request);
		return new HFResponseFactory.HFTypedCallback<T>() {
			@Override
			public Type resultType() {
				// A typed callback reports its own result type; otherwise HFHttpUtil.type derives
				// it from the callback against HFCallback.
				if (callback instanceof HFResponseFactory.HFTypedCallback) {
					return ((HFResponseFactory.HFTypedCallback<?>) callback).resultType();
				} else {
					return HFHttpUtil.type(HFCallback.class, callback);
				}
			}

			@Override
			public void onSuccess(final T result, final Map<String, List<String>> headers, final HFRequest request) {
				Runnable successTask = new Runnable() {
					@Override
					public void run() {
						// Removal comes before the user callback, so a callback that cancels by
						// tag or URL no longer finds this request in the list.
						removeRequest(request);
						callback.onSuccess(result, headers, request);
					}
				};
				Type wrapResultType = resultType();
				// stream results are delivered on the calling thread
				if (InputStream.class.equals(wrapResultType)) {
					successTask.run();
				} else {
					HFResponseFactory.runOnMain(successTask);
				}
			}

			@Override
			public void onFailed(final Exception e, final HFRequest request) {
				Runnable failTask = new Runnable() {
					@Override
					public void run() {
						removeRequest(request);
						callback.onFailed(e, request);
					}
				};
				// Failures always go to the main thread, whatever the result type.
				HFResponseFactory.runOnMain(failTask);
			}
		};
	}

	@Override
	public void onRequestStart(HFRequest request) {
		// With no listener set, start and end events are dropped.
		if (listener != null) {
			listener.onRequestStart(request);
		}
	}

	@Override
	public void onRequestEnd(HFRequest request, boolean haveError) {
		if (listener != null) {
			listener.onRequestEnd(request, haveError);
		}
	}

	public void setListener(HFRequestListener listener) {
		this.listener = listener;
	}

}
