/*
 * Checks that ResponseAuthParser extracts the rspauth directive's value from a reply of
 * comma-separated name=value directives. It must handle quoted and unquoted values and return null
 * for malformed input.
 */
package com.d.digest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ResponseAuthParserTest {

    /**
     * Helper that parses the UTF-8 bytes of reply and returns the parser's rspauth value.
     */
    private static String rspauth(String reply) {
        return new ResponseAuthParser(reply.getBytes(StandardCharsets.UTF_8)).getResponseAuth();
    }

    @Test
    public void readsRspauthFromQuotedAndUnquotedDirectives() {
        // The realm value is quoted and contains a comma and escaped quotes, so the parser must
        // not split on that comma. Spaces around the comma before rspauth must also be skipped.
        assertEquals("ea40f60335c427b5527b84dbabcdfffd",
                rspauth("realm=\"elwood, \\\"inc\\\"\",qop=auth , rspauth=ea40f60335c427b5527b84dbabcdfffd"));
        // An empty element between two commas is skipped, and the surrounding quotes are stripped
        // from the value.
        assertEquals("6084c6db3fede7352c551284490fd0fc",
                rspauth("qop=auth,,rspauth=\"6084c6db3fede7352c551284490fd0fc\""));
    }

    @Test
    public void malformedReplyOrMissingRspauthGivesNull() {
        // An unterminated quoted value gives null rather than the partial text.
        assertNull(rspauth("rspauth=\"ea40f60335c427b5527b84dbabcdfffd"));
        // A directive without "=" makes the whole reply unparsable.
        assertNull(rspauth("rspauth ea40f60335c427b5527b84dbabcdfffd"));
        // Directives separated only by a space, with no comma, are rejected.
        assertNull(rspauth("qop=auth rspauth=ea40f60335c427b5527b84dbabcdfffd"));
        // A well-formed reply with no rspauth directive also gives null.
        assertNull(rspauth("realm=\"elwood\", qop=auth"));
    }
}
