/* Stand-in for React Native (stubs/, not the real engine): the React context. getJSModule hands out the JS side of a
 * module interface; there is no JS engine here, so a call made on it goes nowhere. */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Proxy;

public class ReactContext extends ContextWrapper {

    public ReactContext(Context base) {
        super(base);
    }

    public <T extends JavaScriptModule> T getJSModule(final Class<T> jsInterface) {
        // Needs no running instance here. React Native's getJSModule throws when the context has
        // no catalyst instance yet.
        Object proxy = Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
                (p, method, args) -> null);
        return jsInterface.cast(proxy);
    }
}
