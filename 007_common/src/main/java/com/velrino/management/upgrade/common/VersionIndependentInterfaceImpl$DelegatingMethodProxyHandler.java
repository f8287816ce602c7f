/*
 * Proxy InvocationHandler that forwards each call to the public method on the target that has the
 * same name and parameter types, found through getMethod. The match for each interface Method is
 * cached, so the reflective lookup happens once per method. An InvocationTargetException is
 * unwrapped, so callers see the exception the target threw. A failed lookup is reported through
 * CpAssert.failHard together with the method name and parameter types.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.utils.runtime.CpAssert;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class VersionIndependentInterfaceImpl$DelegatingMethodProxyHandler implements InvocationHandler {
    private Object target;
    /**
     * Keys are the Method objects the proxy passes in; values are the matching methods on the
     * target's class.
     */
    private Map<Method, Method> methodCache = new HashMap<Method, Method>();

    VersionIndependentInterfaceImpl$DelegatingMethodProxyHandler(Object target) {
        this.target = target;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            Method targetMethod = methodCache.get(method);
            if (targetMethod != null) {
                // Cache hit: the target is invoked without taking the lock.
                return targetMethod.invoke(target, args);
            } else {
                // On a miss, the lookup, the cache insertion and the first invocation all run
                // while holding the lock on methodCache.
                synchronized (methodCache) {
                    try {
                        targetMethod = target.getClass().getMethod(method.getName(), method.getParameterTypes());
                    } catch (NoSuchMethodException e) {
                        CpAssert.failHard(message, -1, method.getName(), method.getParameterTypes());
                    }
                    methodCache.put(method, targetMethod);
                    return targetMethod.invoke(target, args);
                }
            }
        } catch (InvocationTargetException e) {
            // The proxy's caller gets the target's own exception rather than the reflection
            // wrapper.
            throw e.getTargetException();
        }
    }

    // Package-visible entry to the private constructor; the second argument is not used.
    VersionIndependentInterfaceImpl$DelegatingMethodProxyHandler(Object target,
            VersionIndependentInterfaceImpl$DelegatingMethodProxyHandler ignored) {
        this(target);
    }

    private static final String message = decodeString(toCharArray(""));

    /**
     * XORs each character in place with a key picked by its index modulo 5, then interns the
     * result.
     */
    private static String decodeString(char[] c) {
        for (int charIndex = 0, charLength = c.length; charIndex < charLength; charIndex++) {
            int localKey = 0;
            switch (charIndex % 5) {
                case 0:
                    localKey = 30;
                    break;
                case 1:
                    localKey = 18;
                    break;
                case 2:
                    localKey = 46;
                    break;
                case 3:
                    localKey = 15;
                    break;
                default:
                    localKey = 118;
                    break;
            }
            c[charIndex] = (char) (c[charIndex] ^ localKey);
        }
        return new String(c).intern();
    }

    /**
     * Only a one-character input is changed, by XOR with a fixed value, before decodeString runs.
     */
    private static char[] toCharArray(String s) {
        final char[] chars = s.toCharArray();
        final int firstChar = chars.length == 1 ? chars[0] : 0;
        final boolean onlyOneCharacter = chars.length == 1;
        if (onlyOneCharacter) {
            chars[0] = (char) (firstChar ^ 118);
        }
        return chars;
    }
}
