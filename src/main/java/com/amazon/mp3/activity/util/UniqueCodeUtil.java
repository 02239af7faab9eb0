package com.amazon.mp3.activity.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Utility class for allocating unique codes for identifiers
 * such as dialogs.
 */
public final class UniqueCodeUtil {

    /**
     * Codes start at 10000 and rise by one per call: 10000, 10001, and so on. The atomic add gives
     * concurrent callers distinct values.
     */
    private static AtomicInteger sNextUniqueCode = new AtomicInteger(10000);
    
    public static int nextUniqueCode() {
        return sNextUniqueCode.getAndAdd(1);
    }
    
}
