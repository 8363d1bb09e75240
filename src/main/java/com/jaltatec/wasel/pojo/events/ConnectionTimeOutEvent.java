/*
 * Empty marker type with no state; only its class carries meaning.
 */
package com.jaltatec.wasel.pojo.events;

public class ConnectionTimeOutEvent {
}
