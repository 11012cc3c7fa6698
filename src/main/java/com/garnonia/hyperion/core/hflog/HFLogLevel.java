/*
 * Two levels only: every message or none, with nothing in between.
 */
package com.garnonia.hyperion.core.hflog;

/**
 * Output level of {@link HFLogcatTree}: FULL prints every message, NONE prints nothing.
 */
public enum HFLogLevel {
    FULL,
    NONE
}
