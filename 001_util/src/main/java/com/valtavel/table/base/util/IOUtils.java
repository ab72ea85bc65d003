package com.valtavel.table.base.util;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {

    /**
     * 静默关闭一个资源
     *
     * @param io     资源对象
     * @param <T>    extends Closeable
     */
    public static <T extends Closeable> void closeQuietly(T io) {
        // A null resource is skipped, so callers can pass resources that were never opened.
        if (null != io) {
            try {
                // Only IOException is swallowed; runtime exceptions from close still propagate.
                io.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * 批量关闭资源
     *
     * @param ios   资源集合
     * @param <T>   extends Closeable
     */
    @SafeVarargs
    public static <T extends Closeable> void closeResources(T... ios) {
        // Each element is closed independently, so one failing close does not stop the rest.
        for (T io : ios) {
            closeQuietly(io);
        }
    }
}
