/*
 * Queries are answered by scanning every stored object of the class in Java and testing each
 * condition by reflection, where Realm evaluates them in its native core. findAll gives a list
 * fixed when the query ran, unlike Realm's live RealmResults, which update as the data changes.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Stand-in for Realm's io.realm.RealmQuery: conditions on the fields of one model class, all of
 * which must hold, and an optional sort; they are applied to the class's objects when the query
 * runs (findAll, findFirst, count, sum), so conditions can still be added after a run.
 */
public class RealmQuery<E> {

    /** A condition on one field value. */
    private interface Condition {
        boolean test(Object value);
    }

    private final RealmStore store;
    private final Class<E> clazz;
    private final List<Field> fields = new ArrayList<>();
    private final List<Condition> conditions = new ArrayList<>();
    private Comparator<E> order;

    RealmQuery(RealmStore store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    private RealmQuery<E> add(String fieldName, Condition condition) {
        fields.add(field(fieldName));
        conditions.add(condition);
        return this;
    }

    private Field field(String fieldName) {
        for (Field field : RealmStore.persistedFields(clazz)) {
            if (field.getName().equals(fieldName)) {
                return field;
            }
        }
        throw new IllegalArgumentException("No field named " + fieldName + " in " + clazz.getSimpleName());
    }

    private static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public RealmQuery<E> equalTo(final String fieldName, final String value) {
        return add(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(final String fieldName, final Boolean value) {
        return add(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(final String fieldName, final Date value) {
        return add(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(final String fieldName, final Long value) {
        return add(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> greaterThan(final String fieldName, final double value) {
        return add(fieldName, v -> v != null && ((Number) v).doubleValue() > value);
    }

    public RealmQuery<E> greaterThanOrEqualTo(final String fieldName, final double value) {
        return add(fieldName, v -> v != null && ((Number) v).doubleValue() >= value);
    }

    /** Both ends included. */
    public RealmQuery<E> between(final String fieldName, final Date from, final Date to) {
        return add(fieldName, v -> v != null && !((Date) v).before(from) && !((Date) v).after(to));
    }

    /** Null values come first in ascending order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        final Field field = field(fieldName);
        Comparator<E> comparator = Comparator.comparing(o -> (Comparable) read(field, o),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        order = sortOrder == Sort.DESCENDING ? comparator.reversed() : comparator;
        return this;
    }

    /**
     * No check of the calling thread or of a closed realm happens here, unlike Realm, which throws
     * IllegalStateException when a query runs on another thread or after close.
     */
    private List<E> run() {
        List<E> found = new ArrayList<>();
        synchronized (store) {
            for (E object : store.objects(clazz)) {
                boolean matches = true;
                for (int i = 0; i < conditions.size() && matches; i++) {
                    matches = conditions.get(i).test(read(fields.get(i), object));
                }
                if (matches) {
                    found.add(object);
                }
            }
        }
        if (order != null) {
            Collections.sort(found, order);
        }
        return found;
    }

    public long count() {
        return run().size();
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(run());
    }

    public E findFirst() {
        List<E> found = run();
        return found.isEmpty() ? null : found.get(0);
    }

    /** A Double for a floating-point field, otherwise a Long; null values are skipped. */
    public Number sum(String fieldName) {
        Field field = field(fieldName);
        Class<?> type = field.getType();
        boolean floating = type == Double.class || type == double.class || type == Float.class || type == float.class;
        double doubleSum = 0;
        long longSum = 0;
        for (E object : run()) {
            Number value = (Number) read(field, object);
            if (value != null) {
                doubleSum += value.doubleValue();
                longSum += value.longValue();
            }
        }
        return floating ? (Number) doubleSum : (Number) longSum;
    }
}
