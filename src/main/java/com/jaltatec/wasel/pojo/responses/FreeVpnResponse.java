package com.jaltatec.wasel.pojo.responses;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * Free VPN credentials and the free time left today, in minutes.
 */
@Data
public class FreeVpnResponse {
    /**
     * Primitive int, so a missing remaining_time reads as 0 minutes, not null.
     */
    @SerializedName("remaining_time")
    private int remainingTime;
    @SerializedName("username")
    private String username;
    @SerializedName("password")
    private String password;
}
