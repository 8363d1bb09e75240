package com.jaltatec.wasel.pojo.responses;

import lombok.Data;
import lombok.ToString;

/**
 * Reply of the registration request. Its callers read only the HTTP code and the error body, so
 * no field of the body is kept.
 */
@Data
@ToString
public class RegistrationResponse {
}
