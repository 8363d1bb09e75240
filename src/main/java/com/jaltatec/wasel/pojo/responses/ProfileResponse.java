/*
 * Gson-mapped profile reply; getPaidDate turns the raw end_paid string into a Joda DateTime
 * through Utils on every call, with no caching.
 */
package com.jaltatec.wasel.pojo.responses;

import com.google.gson.annotations.SerializedName;
import com.jaltatec.wasel.utils.Utils;

import org.joda.time.DateTime;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class ProfileResponse {
    @SerializedName("end_paid")
    private String paidDateString;
    @SerializedName("active")
    private boolean active;

    public DateTime getPaidDate() {
        return Utils.getPaidDate(paidDateString);
    }

}
