// Stand-in for the platform class kd.bos.logging.Log: a logger; "{}" in a message takes the next argument, and a
// trailing Throwable argument is logged with its stack trace.
package kd.bos.logging;

public interface Log {

    void info(String message, Object... args);

    void error(String message, Object... args);

    void error(Throwable e);
}
