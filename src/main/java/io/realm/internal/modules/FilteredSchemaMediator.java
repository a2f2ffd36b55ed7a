package io.realm.internal.modules;

import io.realm.RealmModel;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.Util;
import io.realm.internal.ColumnInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;
import io.realm.ImportFlag;
import io.realm.Realm;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Mediator for restricting access to the underlying delegate only to allow a subset of classes in
 * the schema.
 */
public class FilteredSchemaMediator extends RealmProxyMediator {

    private final RealmProxyMediator delegate;
    /**
     * Set of classes that is allowed to be accessed.
     * This is the intersection of the classes in the delegate and the passed in classes.
     */
    private final Set<Class<? extends RealmModel>> includedClasses;

    /**
     * Create a mediator filter that will filter out all non-specified model classes.
     *
     * @param delegate The delegate which model will be constrained.
     * @param modelClasses The only classes allowed to accessed from this mediator. The models
     * needs to be contained in the {@code delegate}.
     */
    public FilteredSchemaMediator(RealmProxyMediator delegate, Collection<Class<? extends RealmModel>> modelClasses) {
        // The delegate may be null; then no class is included and every per-class call throws.
        this.delegate = delegate;
        Set<Class<? extends RealmModel>> classes = new HashSet<Class<? extends RealmModel>>();
        if (delegate != null) {
            Set<Class<? extends RealmModel>> modelsInDelegate = delegate.getModelClasses();
            // Classes the delegate does not know are dropped silently rather than rejected, which
            // keeps the set an intersection.
            for (Class<? extends RealmModel> modelClass : modelClasses) {
                if (modelsInDelegate.contains(modelClass)) {
                    classes.add(modelClass);
                }
            }
        }
        // Read-only, and b() returns this same set, so callers cannot widen the filter.
        includedClasses = Collections.unmodifiableSet(classes);
    }

    private void requireIncludedClass(Class<? extends RealmModel> clazz) {
        if (!includedClasses.contains(clazz)) {
            // IllegalArgumentException here, while the composite mediator reports the same message
            // as RealmException.
            throw new IllegalArgumentException(clazz.getSimpleName() + " is not part of the schema for this Realm");
        }
    }

    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        requireIncludedClass(Util.getOriginalModelClass(obj.getClass()));
        return delegate.copyOrUpdate(realm, obj, update, cache, flags);
    }

    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        requireIncludedClass(clazz);
        return delegate.newInstance(clazz, baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
    }

    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        requireIncludedClass(clazz);
        return delegate.createColumnInfo(clazz, schemaInfo);
    }

    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        // A fresh map is built on each call holding only entries whose class passed the filter;
        // the delegate's map is not changed.
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> classOsObjectSchemaInfoMap = delegate.getExpectedObjectSchemaInfoMap();
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> map = new HashMap<Class<? extends RealmModel>, OsObjectSchemaInfo>();
        for (Map.Entry<Class<? extends RealmModel>, OsObjectSchemaInfo> entry : classOsObjectSchemaInfoMap.entrySet()) {
            if (!includedClasses.contains(entry.getKey())) {
                continue;
            }
            map.put(entry.getKey(), entry.getValue());
        }
        return map;
    }

    @Override
    public void insert(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        requireIncludedClass(Util.getOriginalModelClass(object.getClass()));
        delegate.insert(realm, object, cache);
    }

    @Override
    protected String getSimpleClassNameImpl(Class<? extends RealmModel> clazz) {
        // The check comes first so the delegate is never asked about a class outside the filter.
        requireIncludedClass(clazz);
        return delegate.getSimpleClassName(clazz);
    }

    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return includedClasses;
    }

    @Override
    public boolean transformerApplied() {
        // With no delegate there is nothing to validate, so the filter counts as valid.
        return delegate == null || delegate.transformerApplied();
    }
}
