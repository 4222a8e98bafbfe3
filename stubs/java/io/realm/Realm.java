/*
 * Stand-in for Realm's database (its AAR needs native libraries and a Gradle transformer that
 * cannot run here): each configuration name keeps its objects in memory, in this process.
 */
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    public interface Transaction { void execute(Realm realm); }

    private static final Map<String, Map<Class<?>, List<RealmObject>>> STORES = new HashMap<>();
    private static RealmConfiguration defaultConfiguration;

    private final String name;
    private Map<Class<?>, List<RealmObject>> pending;
    private boolean closed;

    private Realm(String name) { this.name = name; }

    /**
     * Empty in this stub. Realm's init loads the library and creates a default configuration, so
     * getDefaultInstance works after init alone there but throws here.
     */
    public static void init(Context context) {}

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) throw new IllegalStateException("Call Realm.init and setDefaultConfiguration first");
        return new Realm(defaultConfiguration.name);
    }

    /** Runs the block on a copy of the stored lists and keeps the copy only when the block returns. */
    public void executeTransaction(Transaction transaction) {
        synchronized (Realm.class) {
            pending = new HashMap<>();
            STORES.computeIfAbsent(name, k -> new HashMap<>()).forEach((k, v) -> pending.put(k, new ArrayList<>(v)));
            try {
                transaction.execute(this);
                STORES.put(name, pending);
            } finally {
                pending = null;
            }
        }
    }

    List<RealmObject> table(Class<?> clazz) {
        synchronized (Realm.class) {
            // With no transaction open, delete and createObject change the stored lists directly;
            // Realm throws IllegalStateException for such writes.
            Map<Class<?>, List<RealmObject>> data = pending != null ? pending : STORES.computeIfAbsent(name, k -> new HashMap<>());
            return data.computeIfAbsent(clazz, k -> new ArrayList<>());
        }
    }

    public void delete(Class<? extends RealmObject> clazz) {
        table(clazz).clear();
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            for (Field f : clazz.getDeclaredFields()) {
                if (f.isAnnotationPresent(PrimaryKey.class)) {
                    f.setAccessible(true);
                    f.set(object, primaryKeyValue);
                }
            }
            table(clazz).add(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public boolean isClosed() { return closed; }

    public void close() { closed = true; }
}
