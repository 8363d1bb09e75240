// Stand-in for the Realm-generated accessor interface of com.jaltatec.wasel.pojo.PingedServer (in-memory Realm stub).
package io.realm;

/** Field accessors that PingedServer implements for its two persisted fields. */
public interface com_jaltatec_wasel_pojo_PingedServerRealmProxyInterface {
    String realmGet$name();

    int realmGet$ping();

    void realmSet$name(String name);

    void realmSet$ping(int ping);
}
