// Stand-in for Realm's io.realm.RealmQuery (Realm's native engine cannot load here): filters and
// sorts the stored objects of one class, reading fields by reflection. Conditions are ANDed unless
// or() joins them; beginGroup/endGroup nest.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

public class RealmQuery<E extends RealmObject> {

    private final RealmStore store;
    private final Class<E> clazz;
    private final Group root = new Group();
    /** Open groups, innermost first; conditions go to its last OR branch. */
    private final Deque<Group> groups = new ArrayDeque<Group>();

    RealmQuery(RealmStore store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
        groups.push(root);
        store.snapshot(clazz); // makes the class known to the schema
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return add(new Leaf(field, EQUAL, value, false));
    }

    public RealmQuery<E> equalTo(String field, String value, Case casing) {
        return add(new Leaf(field, EQUAL, value, casing == Case.INSENSITIVE));
    }

    public RealmQuery<E> equalTo(String field, Long value) {
        return add(new Leaf(field, EQUAL, value, false));
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        return add(new Leaf(field, EQUAL, value, false));
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return add(new Leaf(field, EQUAL, value, false));
    }

    public RealmQuery<E> notEqualTo(String field, String value) {
        return add(new Leaf(field, NOT_EQUAL, value, false));
    }

    public RealmQuery<E> contains(String field, String value, Case casing) {
        return add(new Leaf(field, CONTAINS, value, casing == Case.INSENSITIVE));
    }

    public RealmQuery<E> greaterThan(String field, long value) {
        return add(new Leaf(field, GREATER, value, false));
    }

    public RealmQuery<E> lessThan(String field, long value) {
        return add(new Leaf(field, LESS, value, false));
    }

    public RealmQuery<E> beginGroup() {
        Group group = new Group();
        add(group);
        groups.push(group);
        return this;
    }

    public RealmQuery<E> endGroup() {
        groups.pop();
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().branches.add(new ArrayList<Condition>());
        return this;
    }

    /** The matching objects in insertion order. */
    public RealmResults<E> findAll() {
        List<E> matches = new ArrayList<E>();
        for (RealmObject object : store.snapshot(clazz)) {
            if (root.test(object)) {
                matches.add(clazz.cast(object));
            }
        }
        // The results are a list copied now, so objects added, removed or edited later do not
        // change which ones it holds, and it can be read on any thread; Realm's own results are
        // live, follow later commits and belong to the thread of their Realm.
        return new RealmResults<E>(matches);
    }

    public RealmResults<E> findAllSorted(String field, Sort sortOrder) {
        return findAll().sort(field, sortOrder);
    }

    /** The first match, or null. */
    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    public long count() {
        return findAll().size();
    }

    private RealmQuery<E> add(Condition condition) {
        List<List<Condition>> branches = groups.peek().branches;
        branches.get(branches.size() - 1).add(condition);
        return this;
    }

    /** Stable sort of the list by a field's value; nulls come first in ascending order. */
    static <T> void sort(List<T> list, final String field, final Sort sortOrder) {
        Collections.sort(list, new Comparator<T>() {
            @SuppressWarnings("unchecked")
            public int compare(T a, T b) {
                Object x = get(a, field);
                Object y = get(b, field);
                int result = x == null ? (y == null ? 0 : -1) : y == null ? 1 : ((Comparable<Object>) x).compareTo(y);
                return sortOrder == Sort.DESCENDING ? -result : result;
            }
        });
    }

    /** The value of the named field, looked up on the object's class and its superclasses. */
    static Object get(Object object, String name) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No field " + name + " in " + object.getClass().getSimpleName());
    }

    private abstract static class Condition {
        abstract boolean test(Object object);
    }

    private static final int EQUAL = 0, NOT_EQUAL = 1, CONTAINS = 2, GREATER = 3, LESS = 4;

    /** One comparison of a field with a value; a null field matches only equalTo(field, null). */
    private static class Leaf extends Condition {
        final String field;
        final int op;
        final Object value;
        final boolean ignoreCase;

        Leaf(String field, int op, Object value, boolean ignoreCase) {
            this.field = field;
            this.op = op;
            this.value = value;
            this.ignoreCase = ignoreCase;
        }

        boolean test(Object object) {
            // An unknown field name throws only here, when an object of the class is tested, so a
            // query over no stored objects never fails; Realm checks the name against its schema
            // when the condition is added.
            Object actual = get(object, field);
            if (actual == null || value == null) {
                return op <= NOT_EQUAL && (actual == value) == (op == EQUAL);
            }
            if (op == GREATER || op == LESS) {
                int order = Long.compare(((Number) actual).longValue(), (Long) value);
                return op == GREATER ? order > 0 : order < 0;
            }
            if (op == CONTAINS) {
                String text = (String) actual;
                String part = (String) value;
                return ignoreCase
                        ? text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT)) : text.contains(part);
            }
            boolean same = actual instanceof Number && value instanceof Number
                    ? ((Number) actual).longValue() == ((Number) value).longValue()
                    : ignoreCase ? ((String) actual).equalsIgnoreCase((String) value) : actual.equals(value);
            return same == (op == EQUAL);
        }
    }

    /** OR of branches, each an AND of conditions. */
    private static class Group extends Condition {
        final List<List<Condition>> branches = new ArrayList<List<Condition>>();

        Group() {
            branches.add(new ArrayList<Condition>());
        }

        boolean test(Object object) {
            for (List<Condition> branch : branches) {
                boolean all = true;
                for (Condition condition : branch) {
                    all = all && condition.test(object);
                }
                if (all) {
                    return true;
                }
            }
            return false;
        }
    }
}
