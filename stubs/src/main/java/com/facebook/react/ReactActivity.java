/* Stand-in for React Native (stubs/, not the real engine): the activity that hosts a React root view. */
package com.facebook.react;

import android.app.Activity;

/**
 * Shows nothing here, unlike React Native's ReactActivity, which creates and starts a
 * ReactRootView for its main component.
 */
public class ReactActivity extends Activity {
}
