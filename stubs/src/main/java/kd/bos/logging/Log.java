// Stand-in for the platform interface kd.bos.logging.Log: a logger with {} placeholders.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String msg, Object... args);

    void warn(String msg);

    void warn(String msg, Object... args);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(String msg, Object... args);

    void error(Throwable t);
}
