// Stand-in for the platform class kd.bos.threads.ThreadPools: creates (inline) thread pools.
package kd.bos.threads;

public class ThreadPools {
    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize, String appId) {
        return new ThreadPool(name);
    }
}
