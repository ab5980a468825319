/*
 * Collects a text dump of every live thread's stack, for diagnosis.
 */
package com.nortetix.misc.infrastructure;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;

public class ThreadDumpUtil {

    /**
     * The stack traces of all live threads, as text.
     */
    public static String dumpThreadStackTrace() {
        StringBuilder result = new StringBuilder();
        // Held monitors and synchronizers are included too.
        for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
            result.append(info);
        }
        return result.toString();
    }
}
