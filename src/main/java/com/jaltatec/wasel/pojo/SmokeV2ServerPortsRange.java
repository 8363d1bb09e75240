package com.jaltatec.wasel.pojo;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * The "ports_range" of a Smoke v2 server: first and last port, as strings.
 */
@Data
public class SmokeV2ServerPortsRange {
    /**
     * Strings, so numeric use needs parsing; Gson leaves a missing key null.
     */
    @SerializedName("first")
    private String first;
    @SerializedName("last")
    private String last;
}
