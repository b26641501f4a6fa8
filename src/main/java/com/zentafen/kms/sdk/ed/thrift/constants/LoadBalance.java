/*
 * Lists the load-balancing modes, each tied to a fixed integer code; getByValue maps a code back
 * to its constant.
 */
package com.zentafen.kms.sdk.ed.thrift.constants;

import java.util.Arrays;

public enum LoadBalance {
    RANDOM(1), ROUND_ROBIN(2), WEIGHT(3), HASH(4);

    private final int value;

    LoadBalance(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static LoadBalance getByValue(int value) {
        // Scans the constants in order; an unknown code such as 0 or 5 returns null rather than
        // throwing.
        return Arrays.stream(LoadBalance.values())
                .filter(t -> value == t.getValue())
                .findFirst()
                .orElse(null);
    }
}
