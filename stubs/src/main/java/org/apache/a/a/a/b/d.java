package org.apache.a.a.a.b;

import java.io.IOException;

/**
 * Stand-in for outside code: the SASL library's exception under its obfuscated name (a
 * SaslException), thrown by com.d.digest when a server reply cannot be read.
 */
public class d extends IOException {

	public d(String message) {
		super(message);
	}
}
