/*
 * Reads the whole response body as a string and passes it, with the originating request and the
 * target type, to a subclass's text-parsing method.
 */
package com.garnonia.hyperion.core.hfasynchttp.http;

import com.garnonia.hyperion.core.hfasynchttp.http.i.HFResponse;
import com.garnonia.hyperion.core.hfasynchttp.http.i.HFResponseParser;

import java.io.IOException;
import java.lang.reflect.Type;

public abstract class HFStringParser implements HFResponseParser {

	@Override
	public <T> T parseResponse(HFResponse response, Type type) throws IOException {
		// The body is consumed into a single string here, so subclasses never see the raw stream.
		return parseResponse(response.request(), response.body().string(), type);
	}

	protected abstract <T> T parseResponse(HFRequest request, String input, Type type) throws IOException;

}
