package com.jaltatec.wasel.pojo.responses;

import com.google.gson.annotations.SerializedName;

import lombok.Data;
import lombok.ToString;

/**
 * Reply of get_free_time: code 0 grants the trial, code 5 means the device already used it.
 */
@Data
@ToString
public class GetFreeTimeResponse {
    @SerializedName("code")
    private Integer code;
    @SerializedName("message")
    private String message;
}
