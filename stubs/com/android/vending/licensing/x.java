/* Stand-in for the obfuscated reflection hook of the Android licensing library: invokes the method. */
package com.android.vending.licensing;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class x {
    public static Object invokeHook(Method m, Object target, Object[] args)
            throws IllegalAccessException, InvocationTargetException {
        return m.invoke(target, args);
    }
}
