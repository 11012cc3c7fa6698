package com.garnonia.hyperion.core.hfengine.jni;

/**
 * Native Lib Loader
 * 
 */
class EngineLibLoader {

	static {
		// 加载native library
		System.loadLibrary("hfenginelib");
	}
}
