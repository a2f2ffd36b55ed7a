package io.realm.internal.modules;

import io.realm.b0;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.Util;
import io.realm.internal.c_2;
import io.realm.internal.o;
import io.realm.internal.p;
import io.realm.internal.q;
import io.realm.l;
import io.realm.v;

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
public class FilteredSchemaMediator extends p {

    private final p delegate;
    /**
     * Set of classes that is allowed to be accessed.
     * This is the intersection of the classes in the delegate and the passed in classes.
     */
    private final Set<Class<? extends b0>> includedClasses;

    /**
     * Create a mediator filter that will filter out all non-specified model classes.
     *
     * @param delegate The delegate which model will be constrained.
     * @param modelClasses The only classes allowed to accessed from this mediator. The models
     * needs to be contained in the {@code delegate}.
     */
    public FilteredSchemaMediator(p delegate, Collection<Class<? extends b0>> modelClasses) {
        // The delegate may be null; then no class is included and every per-class call throws.
        this.delegate = delegate;
        Set<Class<? extends b0>> classes = new HashSet<Class<? extends b0>>();
        if (delegate != null) {
            Set<Class<? extends b0>> modelsInDelegate = delegate.b();
            // Classes the delegate does not know are dropped silently rather than rejected, which
            // keeps the set an intersection.
            for (Class<? extends b0> modelClass : modelClasses) {
                if (modelsInDelegate.contains(modelClass)) {
                    classes.add(modelClass);
                }
            }
        }
        // Read-only, and b() returns this same set, so callers cannot widen the filter.
        includedClasses = Collections.unmodifiableSet(classes);
    }

    private void requireIncludedClass(Class<? extends b0> clazz) {
        if (!includedClasses.contains(clazz)) {
            // IllegalArgumentException here, while the composite mediator reports the same message
            // as RealmException.
            throw new IllegalArgumentException(clazz.getSimpleName() + " is not part of the schema for this Realm");
        }
    }

    @Override
    public <E extends b0> E a(v realm, E obj, boolean update, Map<b0, o> cache, Set<l> flags) {
        requireIncludedClass(Util.a(obj.getClass()));
        return delegate.a(realm, obj, update, cache, flags);
    }

    @Override
    public <E extends b0> E a(Class<E> clazz, Object baseRealm, q row, c_2 columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        requireIncludedClass(clazz);
        return delegate.a(clazz, baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
    }

    @Override
    public c_2 a(Class<? extends b0> clazz, OsSchemaInfo schemaInfo) {
        requireIncludedClass(clazz);
        return delegate.a(clazz, schemaInfo);
    }

    @Override
    public Map<Class<? extends b0>, OsObjectSchemaInfo> a() {
        // A fresh map is built on each call holding only entries whose class passed the filter;
        // the delegate's map is not changed.
        Map<Class<? extends b0>, OsObjectSchemaInfo> classOsObjectSchemaInfoMap = delegate.a();
        Map<Class<? extends b0>, OsObjectSchemaInfo> map = new HashMap<Class<? extends b0>, OsObjectSchemaInfo>();
        for (Map.Entry<Class<? extends b0>, OsObjectSchemaInfo> entry : classOsObjectSchemaInfoMap.entrySet()) {
            if (!includedClasses.contains(entry.getKey())) {
                continue;
            }
            map.put(entry.getKey(), entry.getValue());
        }
        return map;
    }

    @Override
    public void a(v realm, b0 object, Map<b0, Long> cache) {
        requireIncludedClass(Util.a(object.getClass()));
        delegate.a(realm, object, cache);
    }

    @Override
    protected String b(Class<? extends b0> clazz) {
        // The check comes first so the delegate is never asked about a class outside the filter.
        requireIncludedClass(clazz);
        return delegate.a(clazz);
    }

    @Override
    public Set<Class<? extends b0>> b() {
        return includedClasses;
    }

    @Override
    public boolean c() {
        // With no delegate there is nothing to validate, so the filter counts as valid.
        return delegate == null || delegate.c();
    }
}
