package com.jaltatec.wasel.pojo.responses;

import com.google.gson.annotations.SerializedName;

import lombok.Data;
import lombok.ToString;

/**
 * Reply of check_user_device_id. A missing code stays null.
 */
@Data
@ToString
public class CheckDeviceIdResponse {
    @SerializedName("code")
    private Integer code;
    @SerializedName("status")
    private String status;
    @SerializedName("message")
    private String message;
}
