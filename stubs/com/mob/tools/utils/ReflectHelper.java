package com.mob.tools.utils;

/**
 * Stand-in for the maker's utilities, which can't be had here: plain reflection.
 */
public class ReflectHelper {
    public static Object invokeInstanceMethod(Object receiver, String methodName, Object[] args, Class[] types)
            throws Throwable {
        return receiver.getClass().getMethod(methodName, types).invoke(receiver, args);
    }
}
