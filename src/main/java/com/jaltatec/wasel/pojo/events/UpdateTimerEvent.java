/*
 * Event carrying one long time value, with Lombok-generated accessors and toString.
 */
package com.jaltatec.wasel.pojo.events;

import lombok.Data;

@Data
public class UpdateTimerEvent {
    private long time;

    public UpdateTimerEvent(long time) {
        this.time = time;
    }
}
