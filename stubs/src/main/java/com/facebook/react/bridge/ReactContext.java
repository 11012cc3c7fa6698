/* Stand-in for React Native (stubs/, not the real engine): the React context. getJSModule hands out the JS side of a
 * module interface; here every call made on it is kept, in order, in getJSCalls() (module, method, args). */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReactContext extends ContextWrapper {
    private final List<Object[]> jsCalls = Collections.synchronizedList(new ArrayList<Object[]>());

    public ReactContext(Context base) {
        super(base);
    }

    public <T extends JavaScriptModule> T getJSModule(final Class<T> jsInterface) {
        Object proxy = Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
                (p, method, args) -> {
                    jsCalls.add(new Object[]{jsInterface.getSimpleName(), method.getName(), args});
                    return null;
                });
        return jsInterface.cast(proxy);
    }

    public List<Object[]> getJSCalls() {
        return jsCalls;
    }
}
