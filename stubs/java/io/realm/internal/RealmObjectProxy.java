// Stand-in for Realm Java's generated-proxy marker interface (in-memory Realm stub; no proxies exist).
package io.realm.internal;

/** Implemented by Realm's generated proxy classes. The in-memory stand-in stores plain model objects. */
public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
