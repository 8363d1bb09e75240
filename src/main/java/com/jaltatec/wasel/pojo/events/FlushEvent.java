/*
 * Event holding one flush status, STARTED or FINISHED, with Lombok-generated accessors.
 */
package com.jaltatec.wasel.pojo.events;

import lombok.Data;

@Data
public class FlushEvent {

    public FlushEvent(Status status) {
        this.mStatus = status;
    }

    public enum Status {
        STARTED,
        FINISHED
    }

    private Status mStatus;

}
