/*
 * Lazily builds one shared executor and runs submitted Runnables on it. getInstance creates the
 * pool on first use, executeTask hands each non-null task to it, and shutdownNow discards the pool
 * and clears the singleton so the next getInstance builds a fresh one.
 */
package com.valmevan.lestorage.repository.ppt;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager {

    private static ThreadPoolManager sInstance;
    private static final int CORE_POOL_SIZE = 1;
    private static final int MAX_POOL_SIZE = 10;
    private static final long KEEP_ALIVE_TIME = 5000;
    private ExecutorService executorService;

    private ThreadPoolManager() {
        // corePoolSize:线程池中要保留的线程数，即使空闲。
        // maximumPoolSize:线程池中允许的最大线程数
        // keepAliveTime:若线程数超过corePoolSize ，这是最大的空闲时间。
        // unit:这个参数的时间单位
        // workQueue:用于在执行任务之前保存任务的队列。 这个队列只保留Runnable类型的工作执行由沿execute方法提交的任务。
        ThreadPoolExecutor executor = new ThreadPoolExecutor(MAX_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
        // Both the core and maximum sizes are MAX_POOL_SIZE, so at most ten threads run at once
        // and further tasks wait in the unbounded queue. Allowing core threads to time out lets
        // every idle thread exit after 5000 ms.
        executor.allowCoreThreadTimeOut(true);
        executorService = executor;
    }

    /**
     * The method is synchronized, so concurrent first calls cannot build two pools.
     */
    public static synchronized ThreadPoolManager getInstance() {
        if (sInstance == null) {
            synchronized (ThreadPoolManager.class) {
                sInstance = new ThreadPoolManager();
            }
        }
        return sInstance;
    }

    public void executeTask(Runnable runnable) {
        if (runnable != null) {
            try{
                // Any exception thrown while submitting is printed and not rethrown, so a caller
                // never learns that its task was not accepted.
                executorService.execute(runnable);
            }catch (Exception  e){
                e.printStackTrace();
            }
        }
    }

    public void stop(Runnable runnable) {
    }

    public void shutdownNow() {
        if (executorService != null) {
            // Running tasks are interrupted and queued ones are dropped. Clearing sInstance
            // afterwards makes the next getInstance create a new pool.
            executorService.shutdownNow();
            executorService = null;
            sInstance = null;
        }
    }

}
