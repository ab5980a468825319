package com.nortetix.shared;

import java.lang.reflect.InvocationTargetException;

public class ReflectionUtils {

    /**
     * Calls the named static method, which takes no arguments, and returns its result.
     */
    public static Object getMethodResult(Class<?> theClass, String methodName) {
        try {
            return theClass.getMethod(methodName).invoke(null);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
