/*
 * Lists the service-level options, which carry the integer codes 1 to 3; getByValue is the reverse
 * lookup.
 */
package com.zentafen.kms.sdk.ed.thrift.constants;

import java.util.Arrays;

public enum ServiceLevel {
    SERVERS_ONLY(1), ALL_SERVERS(2), NOT_EMPTY(3);

    private final int value;

    ServiceLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static ServiceLevel getByValue(int value) {
        // Returns the constant whose code matches, or null for any code outside 1 to 3.
        return Arrays.stream(ServiceLevel.values())
                .filter(t -> value == t.getValue())
                .findFirst()
                .orElse(null);
    }
}
