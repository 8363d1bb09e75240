// Stand-in for Realm Java's RealmResults (in-memory Realm stub): a snapshot list of query matches.
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * The objects a query matched when it ran. Unlike Realm's live results it does not update itself,
 * but deleteAllFromRealm removes its objects from the store and empties it.
 */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    private final transient Realm realm;
    private final transient Class<E> clazz;

    RealmResults(Realm realm, Class<E> clazz, List<E> objects) {
        super(objects);
        this.realm = realm;
        this.clazz = clazz;
    }

    /**
     * Deletes these objects from the store; must run inside a write transaction of the Realm that
     * made the query. Returns false when there was nothing to delete.
     */
    public boolean deleteAllFromRealm() {
        realm.checkInTransaction();
        if (isEmpty()) {
            return false;
        }
        Set<Object> doomed = Collections.newSetFromMap(new IdentityHashMap<>());
        doomed.addAll(this);
        realm.deleteRows(clazz, doomed);
        clear();
        return true;
    }
}
