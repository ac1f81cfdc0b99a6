package com.jalredex.education.weex.util;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Background work. Callbacks always run on the main thread, since they touch views.
 */
public class ThreadPool {
    private static final ExecutorService pool = Executors.newCachedThreadPool();
    /** Newest job first: a list queues one thumbnail per visible row, and the rows on screen come last. */
    private static final ExecutorService lastInFirstOut = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingDeque<Runnable>() {
                @Override
                public boolean offer(Runnable runnable) {
                    return offerFirst(runnable);
                }
            });

    public interface ThreadPoolMethodCallBack {
        void callBack(String methodName, Object o);
    }

    public static void execute(Runnable runnable) {
        pool.execute(runnable);
    }

    public static void executeLastInFirstOut(Runnable runnable) {
        lastInFirstOut.execute(runnable);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void executeDelay(long millis, final ThreadPoolMethodCallBack callBack) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> callBack.callBack(null, null), millis);
    }

    /**
     * Calls target's method of that name (of any visibility, declared on its class or a superclass) on a pool thread
     * and hands what it returns, or null when it throws, to callBack.
     */
    public static void executorMethod(final ThreadPoolMethodCallBack callBack, final Object target,
                                      final String methodName, final Object... args) {
        execute(() -> {
            Object result = null;
            try {
                Method method = findMethod(target.getClass(), methodName, args.length);
                method.setAccessible(true);
                result = method.invoke(target, args);
            } catch (Exception e) {
                e.printStackTrace();
            }
            final Object o = result;
            new Handler(Looper.getMainLooper()).post(() -> callBack.callBack(methodName, o));
        });
    }

    private static Method findMethod(Class<?> type, String methodName, int argCount) throws NoSuchMethodException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == argCount) {
                    return method;
                }
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + methodName);
    }
}
