/*
 * Declares an empty event type with no fields or behavior.
 */
package com.jaltatec.wasel.pojo;

public class SetupEvent {
}
