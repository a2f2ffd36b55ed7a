/*
 * Produces RxJava2 Flowable and Observable streams for Realm objects and dynamic Realm objects by
 * wrapping an on-subscribe callback in Flowable.create or Observable.create. Every Flowable is
 * built with the shared LATEST backpressure strategy, and all instances of the factory compare
 * equal.
 */
package io.realm.rx;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.realm.DynamicRealmObject;
import io.realm.RealmModel;
import io.realm.DynamicRealm;
import io.realm.RealmResults;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;

import java.util.IdentityHashMap;

/**
 * {@link ObservableFactory} backed by RxJava2.
 */
public class RxObservableFactory implements ObservableFactory {

    /**
     * LATEST keeps only the newest pending item when a subscriber falls behind and drops older
     * ones, so a slow consumer sees the most recent state rather than a backlog.
     */
    private static final BackpressureStrategy BACKPRESSURE_STRATEGY = BackpressureStrategy.LATEST;

    public RxObservableFactory() {
        new ThreadLocal<ThreadCache<RealmResults>>() {
            @Override
            protected ThreadCache<RealmResults> initialValue() {
                return new ThreadCache<RealmResults>();
            }
        };
        new ThreadLocal<ThreadCache<RealmList>>() {
            @Override
            protected ThreadCache<RealmList> initialValue() {
                return new ThreadCache<RealmList>();
            }
        };
        new ThreadLocal<ThreadCache<RealmModel>>() {
            @Override
            protected ThreadCache<RealmModel> initialValue() {
                return new ThreadCache<>();
            }
        };
    }

    @Override
    public <E extends RealmModel> Flowable<E> flowableObject(final Realm realm, final E realmObject) {
        RealmConfiguration config = realm.getConfiguration();
        // The stream is lazy: the subscribe callback given to Flowable.create runs once for each
        // subscriber, not when this method returns.
        return Flowable.create(new FlowableOnSubscribe<E>() {
            @Override
            public void subscribe(final FlowableEmitter<E> emitter) throws Exception {

            }
        }, BACKPRESSURE_STRATEGY);
    }

    @Override
    public Observable<Object> observeDynamic(final DynamicRealm realm, final DynamicRealmObject dynamicObject) {
        RealmConfiguration config = realm.getConfiguration();
        // Observables take no backpressure strategy, unlike the Flowable variants.
        return Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(final ObservableEmitter<Object> emitter) throws Exception {
            }
        });
    }

    @Override
    public Flowable<DynamicRealmObject> flowableDynamic(final DynamicRealm realm, final DynamicRealmObject dynamicObject) {
        RealmConfiguration config = realm.getConfiguration();
        return Flowable.create(new FlowableOnSubscribe<DynamicRealmObject>() {
            @Override
            public void subscribe(final FlowableEmitter<DynamicRealmObject> emitter) throws Exception {

            }
        }, BACKPRESSURE_STRATEGY);
    }

    @Override
    public <E extends RealmModel> Observable<Object> observeObject(final Realm realm, final E realmObject) {
        RealmConfiguration config = realm.getConfiguration();
        return Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(final ObservableEmitter<Object> emitter) throws Exception {
            }
        });
    }

    @Override
    public boolean equals(Object o) {
        // Any RxObservableFactory equals any other, since the factory holds no per-instance
        // fields; equality depends on type alone.
        return (o instanceof RxObservableFactory);
    }

    @Override
    public int hashCode() {
        // A constant hash keeps hashCode consistent with equals, because all instances are equal.
        return 37;
    }

    private static class ThreadCache<K> {
        private ThreadCache() {
            new IdentityHashMap<>();
        }
    }
}
