/*
 * Static front that forwards log, flush and resolve calls to a single pluggable Backend. While no
 * backend is set, log and flush do nothing and resolve returns null.
 */
package app.tools;

public class Logger {
    /**
     * Shared by all callers; setBackend swaps it for every later call.
     */
    private static Backend backend = null;

    public static void setBackend(Backend value) {
        backend = value;
    }

    public static void log(String funName, String msg) {
        if (backend != null)
            backend.log(funName, msg);
    }

    public static void flush() {
        if (backend != null)
            backend.flush();
    }

    public static String resolve(String key) {
        if (backend == null)
            return null;
        return backend.resolve(key);
    }

    public interface Backend {
        void log(String funName, String msg);
        void flush();
        String resolve(String key);
    }
}
