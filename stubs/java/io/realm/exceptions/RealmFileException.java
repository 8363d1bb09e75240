// Stand-in for Realm Java's RealmFileException (in-memory Realm stub; no files are ever opened).
package io.realm.exceptions;

/** Thrown when a Realm file cannot be opened. The in-memory stand-in never throws it. */
public class RealmFileException extends RuntimeException {
    /**
     * Takes only a message, unlike Realm's RealmFileException, whose constructors also take a Kind
     * that getKind returns.
     */
    public RealmFileException(String message) {
        super(message);
    }
}
