/*
 * Carries one connection action (connect, disconnect or setup) as an event object, with Lombok
 * generating the accessors.
 */
package com.jaltatec.wasel.pojo.events;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(prefix = "m")
public class ConnectionEvent {
    public enum ConnectionAction {CONNECT, DISCONNECT, SETUP}

    private ConnectionAction mConnectionAction;

    public ConnectionEvent(ConnectionAction connectionAction) {
        mConnectionAction = connectionAction;
    }

    @Override
    public String toString() {
        return "ConnectionEvent{" +
                "mConnectionAction=" + mConnectionAction +
                '}';
    }
}
