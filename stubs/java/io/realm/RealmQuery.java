// Stand-in for Realm Java's RealmQuery (in-memory Realm stub): filters stored objects by reading their fields via reflection.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * A query on one model class. Conditions are combined with AND and evaluated when findAll,
 * findFirst or count runs. Field names are the Java field names ("name" also finds "mName").
 */
public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();
    private Comparator<E> order;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return condition(fieldName, value, true);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return condition(fieldName, value, true);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return condition(fieldName, value, true);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return condition(fieldName, value, true);
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return condition(fieldName, value, false);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Boolean value) {
        return condition(fieldName, value, false);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return condition(fieldName, value, false);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Long value) {
        return condition(fieldName, value, false);
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    /** Orders by the field (nulls first when ascending); a later sort call breaks ties of earlier ones. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Field f = RealmObject.field(clazz, fieldName);
        Comparator<E> byField = Comparator.comparing(
                (E o) -> (Comparable) RealmObject.read(f, o), Comparator.nullsFirst(Comparator.naturalOrder()));
        if (sortOrder == Sort.DESCENDING) {
            byField = byField.reversed();
        }
        order = order == null ? byField : order.thenComparing(byField);
        return this;
    }

    public long count() {
        return matches().size();
    }

    /** A snapshot of the matching objects; it stays readable after the Realm is closed. */
    public RealmResults<E> findAll() {
        // matches() runs once here, so rows committed later never appear in these results, unlike
        // Realm Java, whose RealmResults are live and update themselves after each commit.
        return new RealmResults<>(realm, clazz, matches());
    }

    /** The first matching object, or null. */
    public E findFirst() {
        List<E> found = matches();
        return found.isEmpty() ? null : found.get(0);
    }

    private List<E> matches() {
        List<E> found = new ArrayList<>();
        for (RealmObject row : realm.table(clazz, false)) {
            boolean ok = true;
            for (Predicate<Object> condition : conditions) {
                if (!condition.test(row)) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                found.add(clazz.cast(row));
            }
        }
        if (order != null) {
            found.sort(order);
        }
        return found;
    }

    private RealmQuery<E> condition(String fieldName, Object value, boolean equal) {
        // Only the closed state is checked here; Realm Java also throws when a query is built on a
        // thread other than the one that opened the Realm, which this stub never checks.
        realm.checkOpen();
        Field f = RealmObject.field(clazz, fieldName);
        if (!accepts(f.getType(), value)) {
            throw new IllegalArgumentException("Field '" + fieldName + "': type mismatch. Field is "
                    + f.getType().getSimpleName() + ", value is " + (value == null ? "null" : value.getClass().getSimpleName()));
        }
        conditions.add(row -> sameValue(RealmObject.read(f, row), value) == equal);
        return this;
    }

    private static boolean accepts(Class<?> type, Object value) {
        if (value == null) {
            return !type.isPrimitive();
        }
        if (value instanceof String) {
            return type == String.class;
        }
        if (value instanceof Boolean) {
            return type == boolean.class || type == Boolean.class;
        }
        return type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == byte.class || type == Byte.class;
    }

    private static boolean sameValue(Object stored, Object value) {
        if (stored instanceof Number && value instanceof Number) {
            return ((Number) stored).longValue() == ((Number) value).longValue();
        }
        return Objects.equals(stored, value);
    }
}
