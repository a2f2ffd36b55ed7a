/*
 * Combines several proxy mediators into one by sending each model class to the mediator that
 * declared it. The constructor walks every mediator's model classes, rejects two distinct classes
 * that share an internal name, and freezes the class-to-mediator map. Every per-class operation
 * then finds its mediator through getMediatorFor and forwards the call unchanged. Whole-schema
 * queries such as the expected schema info and transformerApplied visit all the stored mediators
 * instead.
 */
package io.realm.internal.modules;

import io.realm.RealmModel;
import io.realm.exceptions.RealmException;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.Util;
import io.realm.internal.ColumnInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;
import io.realm.ImportFlag;
import io.realm.Realm;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Unified Mediator used to holds multiple underlying Mediators from modules and apply these when
 * applicable.
 */
public class CompositeSchemaMediator extends RealmProxyMediator {

    /**
     * Keyed by the internal name each mediator reports for a class, so that a second, different
     * class with the same name is caught while the constructor runs; nothing reads it after
     * construction.
     */
    private final Map<String, Class<? extends RealmModel>> includedModelNames = new HashMap<>();
    private final Map<Class<? extends RealmModel>, RealmProxyMediator> classToMediator;

    public CompositeSchemaMediator(RealmProxyMediator... mediators) {
        Map<Class<? extends RealmModel>, RealmProxyMediator> map = new HashMap<Class<? extends RealmModel>, RealmProxyMediator>();
        // A null varargs array leaves the map empty, so every later class lookup throws
        // RealmException.
        if (mediators != null) {
            for (RealmProxyMediator mediator : mediators) {
                for (Class<? extends RealmModel> clazz : mediator.getModelClasses()) {
                    String internalName = mediator.getSimpleClassName(clazz);
                    Class<? extends RealmModel> conflict = includedModelNames.get(internalName);
                    // The same class arriving from two mediators passes this check: if modules A
                    // and B both list class Dog, no exception is thrown and the later put maps Dog
                    // to B.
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
        // Wrapped unmodifiable so getModelClasses can return the key set without callers being
        // able to change the routing.
        classToMediator = Collections.unmodifiableMap(map);
    }

    /**
     * Single lookup point for routing; a class absent from every included mediator fails here with
     * RealmException instead of returning null.
     */
    private RealmProxyMediator getMediatorFor(Class<? extends RealmModel> clazz) {
        RealmProxyMediator mediator = classToMediator.get(clazz);
        if (mediator == null) {
            throw new RealmException(clazz.getSimpleName() + " is not part of the schema for this Realm");
        }
        return mediator;
    }

    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E object, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // The object's runtime class goes through Util.getOriginalModelClass before the lookup,
        // because the map is keyed by the model classes the mediators declared.
        return getMediatorFor(Util.getOriginalModelClass(object.getClass())).copyOrUpdate(realm, object, update, cache, flags);
    }

    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        return getMediatorFor(clazz).newInstance(clazz, baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
    }

    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        return getMediatorFor(clazz).createColumnInfo(clazz, schemaInfo);
    }

    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> infoMap = new HashMap<Class<? extends RealmModel>, OsObjectSchemaInfo>();
        // Values are iterated once per class, so a mediator owning three classes contributes its
        // map three times; putAll overwrites equal keys, so the result is the union of all
        // mediators' maps.
        for (RealmProxyMediator mediator : classToMediator.values()) {
            infoMap.putAll(mediator.getExpectedObjectSchemaInfoMap());
        }
        return infoMap;
    }

    @Override
    public void insert(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        // Resolved the same way as copyOrUpdate before the insert is forwarded.
        getMediatorFor(Util.getOriginalModelClass(object.getClass())).insert(realm, object, cache);
    }

    @Override
    protected String getSimpleClassNameImpl(Class<? extends RealmModel> clazz) {
        return getMediatorFor(clazz).getSimpleClassName(clazz);
    }

    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return classToMediator.keySet();
    }


    // A schema is only valid if all the sub-mediators are valid as well
    @Override
    public boolean transformerApplied() {
        // With no mediators the loop is skipped and the method returns true.
        for (Map.Entry<Class<? extends RealmModel>, RealmProxyMediator> entry : classToMediator.entrySet()) {
            if (!entry.getValue().transformerApplied()) {
                return false;
            }
        }
        return true;
    }
}
