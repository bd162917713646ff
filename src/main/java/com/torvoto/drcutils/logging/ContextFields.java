package com.torvoto.drcutils.logging;

/**
 * Names of fields that can be added to the logging MDC per thread.
 */
public final class ContextFields {
    // MDC values that can be set 
    public static final String INFO_URL = "info_url";

    /**
     * Holds only constants; the private constructor prevents instances.
     */
    private ContextFields() {
        // never called
    }

}
