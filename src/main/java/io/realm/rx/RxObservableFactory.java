package io.realm.rx;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.realm.DynamicRealmObject;
import io.realm.b0;
import io.realm.g;
import io.realm.g0;
import io.realm.v;
import io.realm.y;
import io.realm.z;

import java.util.IdentityHashMap;

/**
 * {@link ObservableFactory} backed by RxJava2.
 */
public class RxObservableFactory implements ObservableFactory {

    /**
     * LATEST keeps only the newest pending item when a subscriber falls behind, dropping older
     * ones instead of buffering them or failing.
     */
    private static final BackpressureStrategy BACKPRESSURE_STRATEGY = BackpressureStrategy.LATEST;

    public RxObservableFactory() {
        new ThreadLocal<ThreadCache<g0>>() {
            @Override
            protected ThreadCache<g0> initialValue() {
                return new ThreadCache<g0>();
            }
        };
        new ThreadLocal<ThreadCache<z>>() {
            @Override
            protected ThreadCache<z> initialValue() {
                return new ThreadCache<z>();
            }
        };
        new ThreadLocal<ThreadCache<b0>>() {
            @Override
            protected ThreadCache<b0> initialValue() {
                return new ThreadCache<>();
            }
        };
    }

    @Override
    public <E extends b0> Flowable<E> flowableObject(final v realm, final E realmObject) {
        y config = realm.t();
        return Flowable.create(new FlowableOnSubscribe<E>() {
            @Override
            public void subscribe(final FlowableEmitter<E> emitter) throws Exception {

            }
        }, BACKPRESSURE_STRATEGY);
    }

    @Override
    public Observable<Object> observeDynamic(final g realm, final DynamicRealmObject dynamicObject) {
        y config = realm.t();
        return Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(final ObservableEmitter<Object> emitter) throws Exception {
            }
        });
    }

    @Override
    public Flowable<DynamicRealmObject> flowableDynamic(final g realm, final DynamicRealmObject dynamicObject) {
        y config = realm.t();
        return Flowable.create(new FlowableOnSubscribe<DynamicRealmObject>() {
            @Override
            public void subscribe(final FlowableEmitter<DynamicRealmObject> emitter) throws Exception {

            }
        }, BACKPRESSURE_STRATEGY);
    }

    @Override
    public <E extends b0> Observable<Object> observeObject(final v realm, final E realmObject) {
        y config = realm.t();
        return Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(final ObservableEmitter<Object> emitter) throws Exception {
            }
        });
    }

    /**
     * Every instance equals every other, so instances are interchangeable wherever the factory is
     * compared or used as a key.
     */
    @Override
    public boolean equals(Object o) {
        return (o instanceof RxObservableFactory);
    }

    @Override
    public int hashCode() {
        // Must agree with equals: since all instances are equal, they all need the same hash, so
        // one fixed value is returned.
        return 37;
    }

    private static class ThreadCache<K> {
        private ThreadCache() {
            new IdentityHashMap<>();
        }
    }
}
