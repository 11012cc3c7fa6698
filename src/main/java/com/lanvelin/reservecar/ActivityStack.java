/*
 * Keeps a process-wide stack of activities behind a lazily created singleton; push adds on top and
 * finishActivity removes an activity and finishes it.
 */
package com.lanvelin.reservecar;

import android.app.Activity;

import java.util.Stack;

public class ActivityStack {
	private static ActivityStack instance = null;
	private static Stack<Activity> activities;

	private ActivityStack() {
	};

	public static ActivityStack getInstance() {
		if (instance == null) {
			instance = new ActivityStack();
		}
		return instance;
	}

	public void push(Activity a) {
		if (activities == null) {
			activities = new Stack<Activity>();
		}
		activities.add(a);
	}

	/**
	 * Needs an earlier push, because push creates the stack, and lastElement throws on an empty
	 * stack.
	 */
	public Activity currentActivity() {
		return activities.lastElement();
	}

	public void finishActivity(Activity activity) {
		if (activity != null) {
			activities.remove(activity);
			activity.finish();
		}
	}
}
