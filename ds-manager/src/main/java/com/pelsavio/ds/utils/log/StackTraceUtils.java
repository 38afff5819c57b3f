package com.pelsavio.ds.utils.log;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class StackTraceUtils {

    public static StackTraceElement getCallerAtIdx(StackTraceElement[] stack, int index) {

        final int CALLER_INDEX = index;

        final String unknown = "unknown";
        StackTraceElement uknownCaller = new StackTraceElement(unknown, unknown, unknown, 0);

        if (stack != null && stack.length > CALLER_INDEX) {

            StackTraceElement el = stack[CALLER_INDEX];
            return el != null ? el : uknownCaller;
        }
        return uknownCaller;
    }

    public static int getElemIdxByPropValue(StackTraceElement[] stack, String prop) {
        int idx = -1;
        if (ArrayUtils.isNotEmpty(stack) && StringUtils.isNotEmpty(prop)) {

            StackTraceElement elem;
            for (int i = 0; i < stack.length; i++) {
                elem = stack[i];
                // The file name is checked for emptiness first because it can be null; class and
                // method names are compared directly.
                if ((StringUtils.isNotEmpty(elem.getFileName()) && elem.getFileName().equals(prop)) ||
                        (elem.getClassName().equals(prop)) || (elem.getMethodName().equals(prop))) {
                    idx = i;
                    break;
                }
            }
        }
        return idx;
    }
}
