/*
 * Gson-mapped purchase reply holding a numeric id and an error string.
 */
package com.jaltatec.wasel.pojo.responses;

import com.google.gson.annotations.SerializedName;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class PurchaseResponse {
    @SerializedName("id")
    private int id;
    @SerializedName("error")
    private String error;
}
