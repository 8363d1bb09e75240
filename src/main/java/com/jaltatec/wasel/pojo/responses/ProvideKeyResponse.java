package com.jaltatec.wasel.pojo.responses;

import com.google.gson.annotations.SerializedName;

import lombok.Data;
import lombok.ToString;

/**
 * Reply of the Smoke V2 provide_key request: status "ok" with the key, or an error.
 */
@Data
@ToString
public class ProvideKeyResponse {
    @SerializedName("status")
    private String status;
    @SerializedName("key")
    private String key;
    @SerializedName("error")
    private String error;
}
