// Stand-in for the platform class kd.bos.threads.ThreadPool: runs submitted work at once in the caller's thread, a failure only printed.
package kd.bos.threads;

public class ThreadPool {
    private final String name;

    public ThreadPool(String name) {
        this.name = name;
    }

    public void execute(Runnable task) {
        // Work handed to a pool runs apart from the caller: its failure is only printed.
        try {
            task.run();
        } catch (RuntimeException e) {
            System.err.println("[ThreadPool " + name + "] task failed: " + e);
        }
    }

    public String getName() {
        return name;
    }
}
