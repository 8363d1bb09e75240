package com.jaltatec.wasel.pojo;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * The "ports_range" object of a Smoke V2 server. Both ends are text, as in RealmPortsRange.
 */
@Data
public class SmokeV2ServerPortsRange {
    @SerializedName("first")
    private String first;
    @SerializedName("last")
    private String last;
}
