package com.jaltatec.wasel.pojo.responses;

/**
 * Reply to the Smoke v2 key upload; no caller reads its fields.
 */
public class ProvideKeyResponse {
}
