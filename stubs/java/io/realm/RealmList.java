// Stand-in for Realm Java's RealmList (in-memory Realm stub): a plain ArrayList.
package io.realm;

import java.util.ArrayList;

/** List field type of model classes. copyToRealm copies its model elements into the store. */
public class RealmList<E> extends ArrayList<E> {
    public RealmList() {
        super();
    }

    /** Returns the first element; throws IndexOutOfBoundsException when the list is empty. */
    public E first() {
        if (isEmpty()) {
            throw new IndexOutOfBoundsException("The list is empty.");
        }
        return get(0);
    }
}
