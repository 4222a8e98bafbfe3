/* Stand-in for Realm's query: equality on a field, read by reflection. */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {
    private final List<E> rows = new ArrayList<>();

    @SuppressWarnings("unchecked")
    RealmQuery(Realm realm, Class<E> clazz) {
        // Rows are copied here, so later writes never show; in Realm, queries run at findAll.
        synchronized (Realm.class) {
            for (RealmObject o : realm.table(clazz)) rows.add((E) o);
        }
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        rows.removeIf(o -> {
            try {
                Field f = o.getClass().getDeclaredField(fieldName);
                f.setAccessible(true);
                return !Objects.equals(f.get(o), value);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
        });
        return this;
    }

    public RealmResults<E> findAll() { return new RealmResults<>(rows); }
}
