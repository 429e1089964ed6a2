/*
 * Records an ad listener's callbacks. as() makes a proxy of any interface, and each call on it
 * appends its name and first argument to two parallel lists under this object's lock. The optional
 * watcher is then called outside that lock. Tests read the log by name or wait with await, which
 * runs the main looper meanwhile.
 */
package support;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * The host's listener of an ad, of any listener interface: it notes each callback by name with its
 * first argument, and hands both to an optional watcher.
 */
public final class Callbacks {
    /**
     * names and values share one index per callback, and both change only under this object's
     * lock.
     */
    private final List<String> names = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();
    private BiConsumer<String, Object> watcher;

    public Callbacks() {
    }

    public Callbacks(BiConsumer<String, Object> watcher) {
        this.watcher = watcher;
    }

    @SuppressWarnings("unchecked")
    public <T> T as(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // equals, hashCode and toString on the proxy are answered by this object and are not
            // logged.
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            // Only the first argument is kept; a callback without arguments records null.
            Object value = args == null ? null : args[0];
            synchronized (this) {
                names.add(method.getName());
                values.add(value);
            }
            // The watcher is called after the lock is released, on whatever thread made the
            // callback.
            if (watcher != null) {
                watcher.accept(method.getName(), value);
            }
            return null;
        });
    }

    /**
     * Returns a copy, so callers can iterate while callbacks keep arriving.
     */
    public synchronized List<String> names() {
        return new ArrayList<>(names);
    }

    public synchronized boolean has(String name) {
        return names.contains(name);
    }

    /** The argument of the first callback of that name, once it came (the main looper runs meanwhile). */
    @SuppressWarnings("unchecked")
    public <T> T await(String name) {
        StandIn.until(() -> has(name));
        synchronized (this) {
            // indexOf finds the first callback of that name, so a repeated callback yields its
            // earliest argument.
            return (T) values.get(names.indexOf(name));
        }
    }

    public synchronized void clear() {
        names.clear();
        values.clear();
    }
}
