/*
 * Gson-mapped login reply with a status, an active flag and an error text; the two helpers work
 * out authorization and error presence from those raw fields.
 */
package com.jaltatec.wasel.pojo.responses;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class LoginResponse {
    @SerializedName("status")
    private String status;
    @SerializedName("active")
    private boolean active;
    @SerializedName("error")
    private String error;

    /**
     * Exact, case-sensitive match on ok, so a null status or OK gives false.
     */
    public boolean isAuthorized() {
        return "ok".equals(status);
    }

    /**
     * A null or empty error counts as no error.
     */
    public boolean hasError() {
        return !TextUtils.isEmpty(error);
    }

    @Override
    public String toString() {
        return "LoginResponse{" +
                "status='" + status + '\'' +
                ", active=" + active +
                ", error='" + error + '\'' +
                '}';
    }
}
