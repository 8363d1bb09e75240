/*
 * Empty marker type with no fields; only its class carries meaning.
 */
package com.jaltatec.wasel.pojo.events;

public class RequestRightsEvent {
}
