package com.torvoto.drcutils.logging;

import org.slf4j.Logger;
import org.slf4j.MDC;
import org.slf4j.Marker;

/**
 * enum of error codes for the various DRC messages that we can have errors on
 *   when logged it sets the MDC with a link to the confluence page that details the log error code
 */
public enum ErrorCode {
    /**
     * Each message's {} count should match the arguments passed to log; SLF4J logs a trailing
     * extra Throwable as the stack trace.
     */
    DRC_CREDS(97, true, "DRC credential file {} at location '{}' - DRC calls will FAIL", Tags.DEVOPS),
    DRC_INITIALIZATION(98, true, "DRC Failed to initialize - DRC calls will FAIL", Tags.DRC),
    DRC_MISSING_ERROR(99, true, "DRC is being called before it has been initialized", Tags.VRP),
    DRC_FAIL(100, true, "DRC is set to ALWAYS fail communication - this should NOT be set outside of integration tests", Tags.VRP),
    DRC_UPLOAD(101, true, "Failed to upload data to the DRC cloud", Tags.DRC),
    DRC_RESPONSE_VALUE(103, false, "Expected property '{}' in response '{}'", Tags.DRC),
    DRC_FLAKEY(104, false, "DRC is acting flakey - returned a {} with text {}", Tags.DRC),
    DRC_RESPONSE_CODE(102, false, "Expected a response code in an error string - got {}", Tags.DRC),
    REQUEST_LOG(35, false, "Failed to save external request log for {} url {}", Tags.DEVOPS),
    SOCKET_FAILURE(50, true, "Unknown network communication failure - {}")

    ;

    // hyperlink to confluence error page..
    private static final String CONFLUENCE_BASE = "https://wiki.example:8086/confluence/display/AC/VRP+Error+Codes#";


    private final String code;
    private final String message;
    private final boolean isError;
    private final Marker marker;

    /**
     * simple use where there is no need for markers
     */
    ErrorCode(int id, boolean isError, String message) {
        // The marker is null here, so such codes carry no tag.
        this(id, isError, message, null);
    }

    /**
     * Construct it with the params we need to know if its an error, what the actual message is, and what tags to tag with
     */
    ErrorCode(int id, boolean isError, String message, Marker tags) {
        this.isError = isError;
        this.message = message;
        this.marker = tags;
        // The id is rendered as four hex digits, e.g. 100 becomes "VRP-0064" and 35 becomes
        // "VRP-0023".
        this.code = String.format("VRP-%04X", id);
    }

    public String getCode() {
        return code;
    }

    /**
     * Have the error code actually log to the Logger object with its predetermined severity, tags and message...
     *    It also sets an MDC context for the info_url of the Confluence page while logging
     * @param logger - the logger from the class invoking this
     * @param arguments - the actual arguments that should be applied to the {} placeholders in the base message
     */
    public void log(Logger logger, Object... arguments) {
        try {
            // The link is the page base plus this code, set only for the duration of this call.
            MDC.put(ContextFields.INFO_URL, CONFLUENCE_BASE + this.code);
            if (isError) {
                logger.error(this.marker, this.message, arguments);
            } else {
                logger.warn(this.marker, this.message, arguments);
            }
        } finally {
            // Removed in finally so the key never lingers on this thread's later log lines, even
            // if logging throws.
            MDC.remove(ContextFields.INFO_URL);
        }
    }

}
