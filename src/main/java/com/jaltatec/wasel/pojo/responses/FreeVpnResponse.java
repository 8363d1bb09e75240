package com.jaltatec.wasel.pojo.responses;

import com.google.gson.annotations.SerializedName;

import lombok.Data;
import lombok.ToString;

/**
 * Credentials of the free VPN account. remaining_time is in minutes; a missing value reads as 0.
 */
@Data
@ToString
public class FreeVpnResponse {
    @SerializedName("remaining_time")
    private int remainingTime;
    @SerializedName("username")
    private String username;
    @SerializedName("password")
    private String password;
}
