/*
 * Part of the AMap search stand-ins (the SDK answers from AMap's servers, not reachable here): runs a
 * search on the main thread and hands its result and code to the listener, as the SDK delivers them.
 */
package com.amap.api.services.core;

import android.os.Handler;
import android.os.Looper;

public final class SearchAnswer {
    private SearchAnswer() {
    }

    /** A search: its result, or an AMapException with the code to give. */
    public interface Work<T> {
        T run() throws AMapException;
    }

    /** Hands the result (null on failure) and the code to the listener. */
    public interface Deliver<T> {
        void deliver(T result, int code);
    }

    public static <T> void answer(final Work<T> work, final Deliver<T> deliver) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                T result = null;
                int code = AMapException.CODE_AMAP_SUCCESS;
                try {
                    result = work.run();
                } catch (AMapException e) {
                    code = e.getErrorCode();
                }
                deliver.deliver(result, code);
            }
        });
    }
}
