package io.realm.rx;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.realm.DynamicRealmObject;
import io.realm.b0;
import io.realm.g;
import io.realm.v;

/**
 * Factory for RxJava2 streams of Realm objects.
 */
public interface ObservableFactory {

    /**
     * Creates a new RxJava2 Flowable for a realm object of type {@code <E>}.
     */
    <E extends b0> Flowable<E> flowableObject(v realm, E realmObject);

    /**
     * Creates a new RxJava2 Observable for a {@link DynamicRealmObject}.
     */
    Observable<Object> observeDynamic(g realm, DynamicRealmObject dynamicObject);

    /**
     * Creates a new RxJava2 Flowable for a {@link DynamicRealmObject}.
     */
    Flowable<DynamicRealmObject> flowableDynamic(g realm, DynamicRealmObject dynamicObject);

    /**
     * Creates a new RxJava2 Observable for a realm object of type {@code <E>}.
     */
    <E extends b0> Observable<Object> observeObject(v realm, E realmObject);

}
