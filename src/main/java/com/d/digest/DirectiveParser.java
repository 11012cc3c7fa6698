/*
 * Decodes the bytes as UTF-8 and walks the text once with the shared cursor position, which parse
 * and its helpers all advance. parse appends one Directive per name=value pair and tags whether
 * the value was quoted; callers then read the pairs through getIterator. For example, realm="a b",
 * nonce=x5 gives (realm, a b, QUOTED_STRING_VALUE) and then (nonce, x5, TOKEN_VALUE). Any syntax
 * error throws org.apache.a.a.a.b.d with a message.
 */
package com.d.digest;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Parses the directives of a digest challenge or response: name=value pairs separated by commas,
 * each value a token or a quoted string, with optional white space around them.
 */
class DirectiveParser {
	static final int QUOTED_STRING_VALUE = 1;
	static final int TOKEN_VALUE = 2;

	private static final String SEPARATORS = "()<>@,;:\\\"/[]?={} \t";

	private final String text;
	private final List<Directive> directives = new ArrayList<Directive>();
	private int position;

	DirectiveParser(byte[] bytes) {
		text = new String(bytes, StandardCharsets.UTF_8);
	}

	void parse() throws org.apache.a.a.a.b.d {
		while (true) {
			skipWhiteSpace();
			if (position == text.length())
				return;
			// Empty list elements are skipped, so ",,a=b," yields only a=b. This branch also
			// consumes the comma that the previous pair left in place.
			if (text.charAt(position) == ',') {
				position++;
				continue;
			}
			String name = parseToken();
			skipWhiteSpace();
			if (position == text.length() || text.charAt(position) != '=')
				throw new org.apache.a.a.a.b.d("Expected '=' after directive name " + name + ".");
			position++;
			skipWhiteSpace();
			if (position < text.length() && text.charAt(position) == '"')
				directives.add(new Directive(name, parseQuotedString(), QUOTED_STRING_VALUE));
			else
				directives.add(new Directive(name, parseToken(), TOKEN_VALUE));
			skipWhiteSpace();
			if (position < text.length() && text.charAt(position) != ',')
				throw new org.apache.a.a.a.b.d("Expected ',' after the value of " + name + ".");
		}
	}

	/**
	 * Iterates the same list that parse fills. A second parse adds nothing, because the cursor is
	 * already at the end.
	 */
	Iterator getIterator() {
		return directives.iterator();
	}

	private String parseToken() throws org.apache.a.a.a.b.d {
		int start = position;
		while (position < text.length()) {
			char c = text.charAt(position);
			if (c <= ' ' || c >= 127 || SEPARATORS.indexOf(c) >= 0)
				break;
			position++;
		}
		// An empty token, as in a=,b or a leading '=', is an error. The message gives the index
		// into the decoded text.
		if (start == position)
			throw new org.apache.a.a.a.b.d("Expected a token at position " + start + ".");
		return text.substring(start, position);
	}

	private String parseQuotedString() throws org.apache.a.a.a.b.d {
		StringBuilder value = new StringBuilder();
		position++;
		while (position < text.length()) {
			char c = text.charAt(position++);
			if (c == '"')
				return value.toString();
			// A backslash takes the next character literally, so \" adds a quote. A backslash as
			// the last character is kept, and the string then fails as unterminated.
			if (c == '\\' && position < text.length())
				c = text.charAt(position++);
			value.append(c);
		}
		throw new org.apache.a.a.a.b.d("Unterminated quoted string.");
	}

	private void skipWhiteSpace() {
		while (position < text.length() && " \t\r\n".indexOf(text.charAt(position)) >= 0)
			position++;
	}
}
