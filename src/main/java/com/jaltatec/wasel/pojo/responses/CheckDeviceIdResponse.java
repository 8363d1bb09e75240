/*
 * Holds the device-id check reply as Gson reads it, with accessors from Lombok's @Data; a missing
 * key leaves its field null.
 */
package com.jaltatec.wasel.pojo.responses;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * Reply to the device-id check.
 */
@Data
public class CheckDeviceIdResponse {
    @SerializedName("code")
    private Integer code;
    @SerializedName("status")
    private String status;
    @SerializedName("message")
    private String message;
}
