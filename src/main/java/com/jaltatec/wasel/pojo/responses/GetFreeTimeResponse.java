package com.jaltatec.wasel.pojo.responses;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * Reply to the free-time request; code 0 means the time was granted.
 */
@Data
public class GetFreeTimeResponse {
    /**
     * Boxed: a missing code is null, so compare with equals, not ==.
     */
    @SerializedName("code")
    private Integer code;
    @SerializedName("message")
    private String message;
}
