/*
 * Runs a DirectiveParser over the given bytes and keeps the value of the rspauth directive. If
 * parsing throws, or no rspauth directive is present, the exception is caught in the constructor
 * and getResponseAuth returns null.
 */
package com.d.digest;

import java.util.Iterator;

/**
 * Parses the response-auth (rspauth) directive from a server response.
 */
class ResponseAuthParser {
	private String responseAuth = null;

	ResponseAuthParser(byte[] challengeBytes) {
		DirectiveParser directiveParser = new DirectiveParser(challengeBytes);
		try {
			directiveParser.parse();
			parseDirectives(directiveParser);
		} catch (org.apache.a.a.a.b.d exception) {

		}
		return;
	}

	void parseDirectives(DirectiveParser directiveParser) throws org.apache.a.a.a.b.d {
		Iterator iterator = directiveParser.getIterator();
		// Each match overwrites the field, so when rspauth appears more than once the last value
		// wins.
		while (iterator.hasNext()) {
			Directive directive = (Directive) iterator.next();
			if (directive.getName().equals("rspauth"))
				responseAuth = directive.getValue();
		}
		if (responseAuth == null)
			throw new org.apache.a.a.a.b.d("Missing response-auth directive.");
	}

	public String getResponseAuth() {
		return responseAuth;
	}

}
