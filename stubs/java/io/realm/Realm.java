// Stand-in for Realm Java's Realm (its native library can't load here): an in-memory, process-wide object store.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * An open handle on the in-memory store of one configuration. As in Realm, getInstance returns the
 * calling thread's cached handle (reference counted, released by close()), writes need a write
 * transaction, one write transaction runs at a time per store, and other handles see a transaction's
 * changes only once it is committed. Managed objects are the stored model instances themselves, so
 * query results stay readable after the handle is closed.
 */
public class Realm implements Closeable {

    /** Committed tables (model class to rows) of one configuration path, plus its write lock. */
    static final class Store {
        final ReentrantLock writeLock = new ReentrantLock();
        /** Never mutated once published: a transaction works on copies and publishes them on commit. */
        volatile Map<Class<?>, List<RealmObject>> committed = new HashMap<>();
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    private static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;
    private static final Map<String, Store> STORES = new HashMap<>();
    private static final ThreadLocal<Map<String, Realm>> THREAD_INSTANCES = ThreadLocal.withInitial(HashMap::new);

    private final RealmConfiguration configuration;
    private final Store store;
    private int references;
    private boolean closed;
    /** This handle's private copy of the tables while a write transaction is open, else null. */
    private Map<Class<?>, List<RealmObject>> working;

    private Realm(RealmConfiguration configuration, Store store) {
        this.configuration = configuration;
        this.store = store;
    }

    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        Context app = context.getApplicationContext();
        applicationContext = app != null ? app : context;
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    static synchronized boolean isInitialized() {
        return applicationContext != null;
    }

    /** The app's files directory, where Realm would keep its file; part of a configuration's path. */
    static synchronized String filesDirectory() {
        java.io.File dir = applicationContext.getFilesDir();
        return dir != null ? dir.getAbsolutePath() : "";
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return getInstance(configuration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        Map<String, Realm> open = THREAD_INSTANCES.get();
        // Realm throws IllegalArgumentException when a different configuration opens a path that
        // is already open. Here the cached handle keeps the configuration it was first opened
        // with.
        Realm realm = open.get(configuration.path);
        if (realm == null) {
            Store store;
            synchronized (STORES) {
                store = STORES.computeIfAbsent(configuration.path, path -> new Store());
            }
            realm = new Realm(configuration, store);
            open.put(configuration.path, realm);
        }
        realm.references++;
        return realm;
    }

    // ---- transactions ----

    public void beginTransaction() {
        checkOpen();
        if (working != null) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + configuration.path);
        }
        store.writeLock.lock();
        Map<Class<?>, List<RealmObject>> copy = new HashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> e : store.committed.entrySet()) {
            copy.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
        working = copy;
    }

    public void commitTransaction() {
        checkInTransaction();
        store.committed = working;
        working = null;
        store.writeLock.unlock();
    }

    /** Drops every row added, replaced or deleted since beginTransaction (field edits made in place stay). */
    public void cancelTransaction() {
        checkInTransaction();
        working = null;
        store.writeLock.unlock();
    }

    public boolean isInTransaction() {
        return working != null;
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        beginTransaction();
        try {
            transaction.execute(this);
            if (isInTransaction()) {
                commitTransaction();
            }
        } catch (Throwable e) {
            if (isInTransaction()) {
                cancelTransaction();
            }
            throw e;
        }
    }

    // ---- reads ----

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    // ---- writes ----

    /** Creates and stores a new object of a class without a primary key. */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkInTransaction();
        if (RealmObject.primaryKey(clazz) != null) {
            throw new IllegalArgumentException("'" + clazz.getSimpleName()
                    + "' has a primary key, use 'createObject(Class<E>, Object)' instead.");
        }
        E object = RealmObject.newInstance(clazz);
        // Managed objects are plain instances, so assigning one of their fields outside a
        // transaction succeeds here. Realm throws IllegalStateException for that.
        object.realm$store = store;
        table(clazz, true).add(object);
        return object;
    }

    /** Stores a copy of the object (and of the model objects it links to) and returns that copy. */
    public <E extends RealmObject> E copyToRealm(E object) {
        checkInTransaction();
        return copyIn(object, false, new IdentityHashMap<>());
    }

    public <E extends RealmObject> List<E> copyToRealm(Iterable<E> objects) {
        return copyAll(objects, false);
    }

    /**
     * Like copyToRealm, but a stored row whose @PrimaryKey field equals the new object's is replaced
     * by the copy. For a class without a @PrimaryKey field the copy is simply added.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        // Unlike this stub, Realm throws IllegalArgumentException from copyToRealmOrUpdate for a
        // class with no @PrimaryKey field.
        checkInTransaction();
        return copyIn(object, true, new IdentityHashMap<>());
    }

    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        return copyAll(objects, true);
    }

    /** Deletes every stored object of the class. */
    public void delete(Class<? extends RealmObject> clazz) {
        table(clazz, true).clear();
    }

    // ---- lifecycle ----

    /** Releases one reference; the handle closes (cancelling an open transaction) when none are left. */
    @Override
    public void close() {
        // Realm throws IllegalStateException when close() runs on a thread other than the one that
        // opened the handle. This stub makes no thread check.
        if (closed) {
            return;
        }
        if (--references > 0) {
            return;
        }
        if (working != null) {
            cancelTransaction();
        }
        closed = true;
        THREAD_INSTANCES.get().remove(configuration.path, this);
    }

    public boolean isClosed() {
        return closed;
    }

    // ---- internals shared with RealmQuery / RealmResults ----

    void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    void checkInTransaction() {
        checkOpen();
        if (working == null) {
            throw new IllegalStateException(
                    "Cannot modify managed objects outside of a write transaction.");
        }
    }

    /** Rows of a class as this handle sees them; forWrite needs a transaction and returns its mutable copy. */
    List<RealmObject> table(Class<?> clazz, boolean forWrite) {
        if (forWrite) {
            checkInTransaction();
            return working.computeIfAbsent(clazz, c -> new ArrayList<>());
        }
        checkOpen();
        List<RealmObject> rows = (working != null ? working : store.committed).get(clazz);
        return rows != null ? rows : Collections.emptyList();
    }

    /** Removes the given objects (matched by identity) from this handle's transaction. */
    void deleteRows(Class<?> clazz, Set<Object> objects) {
        table(clazz, true).removeIf(objects::contains);
    }

    private <E extends RealmObject> List<E> copyAll(Iterable<E> objects, boolean update) {
        checkInTransaction();
        List<E> out = new ArrayList<>();
        if (objects == null) {
            return out;
        }
        Map<Object, RealmObject> copied = new IdentityHashMap<>();
        for (E object : objects) {
            out.add(copyIn(object, update, copied));
        }
        return out;
    }

    private boolean isManagedHere(RealmObject object) {
        if (object.realm$store != store) {
            return false;
        }
        for (RealmObject row : table(object.getClass(), false)) {
            if (row == object) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private <E extends RealmObject> E copyIn(E source, boolean update, Map<Object, RealmObject> copied) {
        if (source == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        if (isManagedHere(source)) {
            return source;
        }
        RealmObject done = copied.get(source);
        if (done != null) {
            return (E) done;
        }
        Class<? extends RealmObject> clazz = source.getClass();
        E copy = (E) RealmObject.newInstance(clazz);
        copied.put(source, copy);
        for (Field f : RealmObject.fields(clazz)) {
            Object value = RealmObject.read(f, source);
            if (value instanceof RealmObject) {
                value = copyIn((RealmObject) value, update, copied);
            } else if (value instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object element : (RealmList<?>) value) {
                    list.add(element instanceof RealmObject ? copyIn((RealmObject) element, update, copied) : element);
                }
                value = list;
            }
            RealmObject.write(f, copy, value);
        }

        List<RealmObject> rows = table(clazz, true);
        Field key = RealmObject.primaryKey(clazz);
        int existing = -1;
        if (key != null) {
            Object keyValue = RealmObject.read(key, copy);
            for (int i = 0; i < rows.size(); i++) {
                if (Objects.equals(RealmObject.read(key, rows.get(i)), keyValue)) {
                    existing = i;
                    break;
                }
            }
            if (existing >= 0 && !update) {
                throw new IllegalArgumentException("Primary key value already exists: " + keyValue
                        + " in " + clazz.getSimpleName());
            }
        }
        copy.realm$store = store;
        if (existing >= 0) {
            rows.set(existing, copy);
        } else {
            rows.add(copy);
        }
        return copy;
    }
}
