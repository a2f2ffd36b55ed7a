package io.realm;

import android.content.Context;

/**
 * Stand-in for Realm's io.realm.Realm: opens the realm file of a configuration (see RealmStore),
 * queries it with where(), and writes to it in transactions, which are saved to the file when
 * committed. init() sets a default configuration ("default.realm" in the app's files directory)
 * that setDefaultConfiguration() replaces.
 */
public class Realm {

    static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    private final RealmConfiguration configuration;
    private final RealmStore store;
    private boolean closed;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.store = RealmStore.open(configuration);
    }

    /** The work of executeTransaction. */
    public interface Transaction {
        void execute(Realm realm);
    }

    public static synchronized void init(Context context) {
        if (applicationContext == null) {
            applicationContext = context.getApplicationContext();
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static synchronized RealmConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = getDefaultConfiguration();
        if (configuration == null) {
            throw new IllegalStateException("Call Realm.init(Context) before opening the default Realm");
        }
        return new Realm(configuration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm(configuration);
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    public void beginTransaction() {
        store.beginTransaction();
    }

    public void commitTransaction() {
        store.commitTransaction();
    }

    public boolean isInTransaction() {
        return store.isInTransaction();
    }

    public void cancelTransaction() {
        store.cancelTransaction();
    }

    /** Runs the transaction and commits it; if it throws, its changes are dropped. */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            store.cancelTransaction();
            throw e;
        }
        commitTransaction();
    }

    /** Stores a copy of the object. */
    public void insert(RealmModel object) {
        store.insert(object);
    }

    /** Stores a copy of an object that is not yet stored; a stored object's changes are kept as they are. */
    public void insertOrUpdate(RealmModel object) {
        store.insert(object);
    }

    public void close() {
        if (!closed) {
            closed = true;
            store.release();
        }
    }
}
