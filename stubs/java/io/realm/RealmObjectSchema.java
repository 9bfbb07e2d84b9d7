// Stand-in for Realm's io.realm.RealmObjectSchema (Realm's native engine cannot load here): the
// fields of one stored class, as a migration edits them.
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class RealmObjectSchema {

    private final String className;
    /** Field name to its type: a Class, or for a list field the schema of its elements. */
    private final Map<String, Object> fields = new LinkedHashMap<String, Object>();

    RealmObjectSchema(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public RealmObjectSchema addField(String name, Class<?> type) {
        return put(name, type);
    }

    public RealmObjectSchema addRealmListField(String name, RealmObjectSchema objectSchema) {
        return put(name, objectSchema);
    }

    public boolean hasField(String name) {
        return fields.containsKey(name);
    }

    public RealmObjectSchema removeField(String name) {
        if (!fields.containsKey(name)) {
            throw new IllegalArgumentException("No field " + name + " in " + className);
        }
        fields.remove(name);
        return this;
    }

    public Set<String> getFieldNames() {
        return fields.keySet();
    }

    private RealmObjectSchema put(String name, Object type) {
        if (fields.containsKey(name)) {
            throw new IllegalArgumentException("Field " + name + " already exists in " + className);
        }
        fields.put(name, type);
        return this;
    }
}
