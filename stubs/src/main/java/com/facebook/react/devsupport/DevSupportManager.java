/* Stand-in for React Native (stubs/, not the real engine): the dev support manager that receives JS and native exceptions. */
package com.facebook.react.devsupport;

/**
 * Declares only handleException here; React Native's interface also covers reloading, the dev menu
 * and settings.
 */
public interface DevSupportManager {
    void handleException(Exception e);
}
