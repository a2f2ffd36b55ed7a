package io.realm.rx;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.realm.DynamicRealmObject;
import io.realm.RealmModel;
import io.realm.DynamicRealm;
import io.realm.Realm;

/**
 * Factory for RxJava2 streams of Realm objects.
 */
public interface ObservableFactory {

    /**
     * Creates a new RxJava2 Flowable for a realm object of type {@code <E>}.
     */
    <E extends RealmModel> Flowable<E> flowableObject(Realm realm, E realmObject);

    /**
     * Creates a new RxJava2 Observable for a {@link DynamicRealmObject}.
     */
    Observable<Object> observeDynamic(DynamicRealm realm, DynamicRealmObject dynamicObject);

    /**
     * Creates a new RxJava2 Flowable for a {@link DynamicRealmObject}.
     */
    Flowable<DynamicRealmObject> flowableDynamic(DynamicRealm realm, DynamicRealmObject dynamicObject);

    /**
     * Creates a new RxJava2 Observable for a realm object of type {@code <E>}.
     */
    <E extends RealmModel> Observable<Object> observeObject(Realm realm, E realmObject);

}
