/* Stand-in for Realm's query results: a snapshot list. */
package io.realm;

import java.util.ArrayList;
import java.util.Collection;

public class RealmResults<E> extends ArrayList<E> {
    /**
     * A modifiable snapshot, unlike Realm's live results, which refuse add.
     */
    RealmResults(Collection<E> rows) { super(rows); }
}
