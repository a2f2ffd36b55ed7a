package io.realm.internal;

import io.realm.RealmModel;

/**
 * Stand-in for Realm's io.realm.internal.Util: getOriginalModelClass gives the model class of a
 * generated proxy subclass (its superclass), and the class itself otherwise.
 */
public class Util {

    @SuppressWarnings("unchecked")
    public static Class<? extends RealmModel> getOriginalModelClass(Class<? extends RealmModel> clazz) {
        Class<?> superclass = clazz.getSuperclass();
        if (RealmObjectProxy.class.isAssignableFrom(clazz) && superclass != null
                && RealmModel.class.isAssignableFrom(superclass)) {
            return (Class<? extends RealmModel>) superclass;
        }
        return clazz;
    }
}
