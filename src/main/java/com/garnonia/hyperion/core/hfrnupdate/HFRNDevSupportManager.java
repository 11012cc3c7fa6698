/*
 * On a JS execution error in React Native, rolls back to the previous bundle and notifies the
 * configured handlers. If the rollback took place and there is an activity, it then reloads the
 * bundle into that activity. Both handlers are optional and are set after construction.
 */
package com.garnonia.hyperion.core.hfrnupdate;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.devsupport.DevSupportManagerImpl;
import com.facebook.react.devsupport.ReactInstanceDevCommandsHandler;
import com.garnonia.hyperion.core.hflog.HFLogger;
import com.garnonia.hyperion.core.hfrnupdate.interfaces.HFRNJSExecuteExceptionHandler;
import com.garnonia.hyperion.core.hfrnupdate.interfaces.HFRNJavascriptExceptionHandler;

/**
 * 替换 ReactInstanceManager 中的 DevSupportManager: JS 执行异常时回滚到上一个 bundle,
 * 再交给设置的异常处理器; 没有处理器时按原方式抛出。
 */
public class HFRNDevSupportManager extends DevSupportManagerImpl {
    private static final String TAG = HFRNDevSupportManager.class.getSimpleName();

    /**
     * Used only for the reload after a rollback; when null, that reload is skipped.
     */
    private final Activity activity;
    private HFRNJSExecuteExceptionHandler jsExecuteExceptionHandler;
    private HFRNJavascriptExceptionHandler javaScriptExceptionHandler;

    public HFRNDevSupportManager(Activity activity, Context applicationContext, ReactInstanceDevCommandsHandler handler,
                                 String packagerPathForJSBundleName, boolean enableOnCreate) {
        super(applicationContext, handler, packagerPathForJSBundleName, enableOnCreate);
        this.activity = activity;
    }

    public void setJSExecuteExceptionHandler(HFRNJSExecuteExceptionHandler handler) {
        this.jsExecuteExceptionHandler = handler;
    }

    public void setJavaScriptExceptionHandler(HFRNJavascriptExceptionHandler handler) {
        this.javaScriptExceptionHandler = handler;
    }

    @Override
    public void handleException(Exception e) {
        HFLogger.e(TAG, "JS 执行异常, 回滚 bundle: " + e.getMessage());
        // The rollback runs before any handler, so the handlers learn whether it happened.
        boolean rollback = HFRNUpdateManager.getInstance(mApplicationContext).rollbackBundle();
        if (jsExecuteExceptionHandler != null) {
            jsExecuteExceptionHandler.handleJSExecuteException(e, rollback);
        }
        // A JavaScript handler replaces the default handling. The default runs only when neither
        // handler is set, and if it throws, the reload below is never reached.
        if (javaScriptExceptionHandler != null) {
            javaScriptExceptionHandler.handleJavascriptException(e);
        } else if (jsExecuteExceptionHandler == null) {
            super.handleException(e);
        }
        // The reload comes after the handlers, so they see the exception before the rolled-back
        // bundle starts loading.
        if (rollback && activity != null) {
            HFRNUpdateManager.getInstance(mApplicationContext).loadBundle(activity);
        }
    }
}
