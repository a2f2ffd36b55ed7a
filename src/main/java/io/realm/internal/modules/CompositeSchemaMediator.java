package io.realm.internal.modules;

import io.realm.b0;
import io.realm.exceptions.RealmException;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.Util;
import io.realm.internal.c_2;
import io.realm.internal.o;
import io.realm.internal.p;
import io.realm.internal.q;
import io.realm.l;
import io.realm.v;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Unified Mediator used to holds multiple underlying Mediators from modules and apply these when
 * applicable.
 */
public class CompositeSchemaMediator extends p {

    /**
     * Maps each internal name to the one class allowed to use it, so two modules cannot register
     * different classes under the same name.
     */
    private final Map<String, Class<? extends b0>> includedModelNames = new HashMap<>();
    private final Map<Class<? extends b0>, p> classToMediator;

    /**
     * A null array gives an empty schema. A class included by several mediators is accepted, and
     * the mediator seen last is the one that serves it.
     */
    public CompositeSchemaMediator(p... mediators) {
        Map<Class<? extends b0>, p> map = new HashMap<Class<? extends b0>, p>();
        if (mediators != null) {
            for (p mediator : mediators) {
                for (Class<? extends b0> clazz : mediator.b()) {
                    String internalName = mediator.a(clazz);
                    Class<? extends b0> conflict = includedModelNames.get(internalName);
                    // Only a different class with the same internal name is rejected; the same
                    // class arriving twice is allowed.
                    if (conflict != null && !conflict.equals(clazz)) {
                        throw new IllegalStateException(String.format("It is not allowed for two different model classes to share the same internal name in Realm. " +
                                        "The classes %s and %s are being included from the modules '%s' and '%s' and they share the same internal name '%s'.",
                                conflict, clazz, map.get(conflict), mediator, internalName));
                    }
                    map.put(clazz, mediator);
                    includedModelNames.put(internalName, clazz);
                }
            }
        }
        // Read-only after construction, so later lookups and the key set returned by b() cannot
        // change.
        classToMediator = Collections.unmodifiableMap(map);
    }

    private p getMediatorFor(Class<? extends b0> clazz) {
        p mediator = classToMediator.get(clazz);
        if (mediator == null) {
            // Every per-class operation goes through here, so a class outside all modules fails
            // with RealmException instead of a null mediator.
            throw new RealmException(clazz.getSimpleName() + " is not part of the schema for this Realm");
        }
        return mediator;
    }

    @Override
    public <E extends b0> E a(v realm, E object, boolean update, Map<b0, o> cache, Set<l> flags) {
        return getMediatorFor(Util.a(object.getClass())).a(realm, object, update, cache, flags);
    }

    @Override
    public <E extends b0> E a(Class<E> clazz, Object baseRealm, q row, c_2 columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        return getMediatorFor(clazz).a(clazz, baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
    }

    @Override
    public c_2 a(Class<? extends b0> clazz, OsSchemaInfo schemaInfo) {
        return getMediatorFor(clazz).a(clazz, schemaInfo);
    }

    @Override
    public Map<Class<? extends b0>, OsObjectSchemaInfo> a() {
        Map<Class<? extends b0>, OsObjectSchemaInfo> infoMap = new HashMap<Class<? extends b0>, OsObjectSchemaInfo>();
        // values() yields a mediator once per class it serves, so the same map may be merged
        // several times; putAll simply overwrites equal keys.
        for (p mediator : classToMediator.values()) {
            infoMap.putAll(mediator.a());
        }
        return infoMap;
    }

    @Override
    public void a(v realm, b0 object, Map<b0, Long> cache) {
        getMediatorFor(Util.a(object.getClass())).a(realm, object, cache);
    }

    @Override
    protected String b(Class<? extends b0> clazz) {
        return getMediatorFor(clazz).a(clazz);
    }

    @Override
    public Set<Class<? extends b0>> b() {
        return classToMediator.keySet();
    }


    // A schema is only valid if all the sub-mediators are valid as well
    @Override
    public boolean c() {
        // An empty composite counts as valid.
        for (Map.Entry<Class<? extends b0>, p> entry : classToMediator.entrySet()) {
            if (!entry.getValue().c()) {
                return false;
            }
        }
        return true;
    }
}
