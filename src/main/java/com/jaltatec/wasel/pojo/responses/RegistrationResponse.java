package com.jaltatec.wasel.pojo.responses;

/**
 * Reply to a registration; callers read only the HTTP status and the error body.
 */
public class RegistrationResponse {
}
