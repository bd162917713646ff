/*
 * Sends requests through a SecureConnection and turns failures into two exception kinds:
 * RecoverableNetworkException for timeouts, socket errors and statuses above 500 other than 599,
 * which DRCRetryServiceImpl.executeWithRetry repeats, and DrcConnectorException for failures that
 * should abort. isInitialized only reports true after initialize succeeds; the flag copies the
 * connection's state at that moment, and deInitialize clears it without touching the connection.
 * sendRequestReturnDetails checks status codes, while sendRequest passes any status through.
 * Errors are logged through ErrorCode values before being thrown.
 */
package com.torvoto.drcutils.service.impl;

import com.google.api.client.http.HttpResponseException;
import com.torvoto.drcutils.connector.HttpResponseWrapper;
import com.torvoto.drcutils.connector.SecureConnection;
import com.torvoto.drcutils.exception.DrcConnectorException;
import com.torvoto.drcutils.exception.RecoverableNetworkException;
import com.torvoto.drcutils.logging.ErrorCode;
import com.torvoto.drcutils.service.DRCBackendProcessorService;
import com.torvoto.drcutils.service.DRCConfigService;

import java.io.InterruptedIOException;
import java.net.SocketException;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RequestMethod;

public class DRCBackendProcessorServiceImpl implements DRCBackendProcessorService {
    private static final Logger log = LoggerFactory.getLogger(DRCBackendProcessorServiceImpl.class);
    private final SecureConnection secureConnection;
    private final DRCConfigService drcConfigService;
    /**
     * Status used when the cause is not an HTTP status; it falls in the 400-600 band but is
     * excluded from the recoverable range, so such failures abort instead of retrying.
     */
    private static final int STRANGE_RESPONSE_CODE = 599;
    private boolean initialized = false;
    /**
     * Error key passed to every DrcConnectorException built here.
     */
    private static final String DRC_ERROR_CODE = "error.drc.connection";

    @Inject
    public DRCBackendProcessorServiceImpl(SecureConnection secureConnection, DRCConfigService drcConfigService) {
        this.secureConnection = secureConnection;
        this.drcConfigService = drcConfigService;
    }

    @Override
    public void initialize(final boolean force) throws Exception {
        log.info("Initializing DRC connection - forcing: {}", force);
        // Without force, nothing happens unless post processing is enabled in the config; a
        // failure is logged, not rethrown, and leaves the flag at its previous value.
        if (force || drcConfigService.isRunPostProcessing()) {
            try {
                this.secureConnection.initialize(null);
                this.initialized = this.secureConnection.isInitialized();
            } catch (Exception e) {
                ErrorCode.DRC_INITIALIZATION.log(log, e);
            }
        }
    }

    @Override
    public void deInitialize() {
        this.initialized = false;
    }

    @Override
    public boolean isInitialized() {
        return this.initialized;
    }

    @Override
    public HttpResponseWrapper sendRequestReturnDetails(
            String url, String jsonString, RequestMethod requestMethod, Map<String, String> headerMap) throws Exception {
        try {
            log.debug("sending request, url : {}, requestMethod : {}, headers : {}", url, requestMethod, headerMap);

            final HttpResponseWrapper responseWrapper = this.secureConnection.send(url, jsonString, requestMethod, headerMap);

            if (responseWrapper == null) {
                throw new DrcConnectorException(DRC_ERROR_CODE, "Error: No Response From Server");
            }

            final int statusCode = responseWrapper.getStatusCode();
            final String responseString = responseWrapper.getResponseBody();
            // Passing null as the cause makes the helper return null for statuses outside 400-600,
            // which is how a successful response is recognised.
            final Exception statusBasedException = this.createExceptionBasedOnStatusCode(statusCode, responseString, null);

            if (statusBasedException != null) {
                throw statusBasedException;
            }

            return responseWrapper;
        } catch (RecoverableNetworkException | DrcConnectorException rec) {
            throw rec;
        } catch (HttpResponseException ge) {
            // The exception message may hold a JSON body, whose message property is used when
            // present; statuses outside 400-600 rethrow the original exception.
            throw this.createExceptionBasedOnStatusCode(ge.getStatusCode(), getMessageFromResponse(ge.getMessage()), ge);
        } catch (InterruptedIOException ioe) {
            // timeouts are treated as recoverable so the call can be retried
            ErrorCode.DRC_FLAKEY.log(log, "Socket timeout", ioe);
            throw new RecoverableNetworkException(ioe.getMessage());
        } catch (SocketException se) {
            ErrorCode.SOCKET_FAILURE.log(log, se.getMessage(), se);
            // Socket errors, like timeouts, become retryable.
            throw new RecoverableNetworkException(se.getMessage());
        } catch (Exception e) {
            // any other failure is reported with the 599 status code
            throw this.createExceptionBasedOnStatusCode(STRANGE_RESPONSE_CODE, e.getMessage(), e);
        }
    }

    @Override
    public HttpResponseWrapper sendRequest(
            String url, String jsonString, RequestMethod requestMethod, Map<String, String> headerMap) throws DrcConnectorException {
        log.debug("sending request, url : {}, requestMethod : {}, headers : {}", url, requestMethod, headerMap);
        final HttpResponseWrapper responseWrapper = this.secureConnection.send(url, jsonString, requestMethod, headerMap);

        if (responseWrapper == null) {
            throw new DrcConnectorException(DRC_ERROR_CODE, "Error: No Response From Server");
        }

        return responseWrapper;
    }

    @Override
    public String getIdFromResponse(String response) {
        try {
            JSONObject jsonObj = new JSONObject(response);
            // Any parse failure or missing id is logged with the first 100 characters of the
            // response and yields null, so callers must handle a null id.
            return jsonObj.getString("id");
        } catch (Exception e) {
            ErrorCode.DRC_RESPONSE_VALUE.log(log, "id", StringUtils.truncate(response, 100), e);
            return null;
        }
    }

    private Exception createExceptionBasedOnStatusCode(int statusCode, String message, Exception originalException) {
        // Example: 503 returns RecoverableNetworkException; 500, 404 and 599 return
        // DrcConnectorException; 200 or 302 return originalException, which is null from the
        // success path. Each status in the band is logged as flakey with the message cut to 64
        // characters.
        if (statusCode >= 400 && statusCode <= 600) {
            // server errors above 500, except 599, are retried; other error codes abort
            ErrorCode.DRC_FLAKEY.log(log, statusCode, StringUtils.truncate(message, 64));
            final String errorMessage = "Error Response Received: Response Code : " + statusCode + ", error message : " + message;
            if (statusCode > 500 && statusCode != STRANGE_RESPONSE_CODE) {
                return new RecoverableNetworkException(errorMessage);
            } else {
                return new DrcConnectorException(DRC_ERROR_CODE, message);
            }

        } else {
            return originalException;
        }
    }

    // extracts the "message" property of a JSON response, falling back to the raw text
    private String getMessageFromResponse(String jsonString) {
        if (jsonString == null) {
            //avoid possible NPE
            return null;
        }
        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            // A body that is not JSON, or has no string message property, falls through to
            // returning the raw text.
            return jsonObj.getString("message");
        } catch (JSONException je) {
            ErrorCode.DRC_RESPONSE_VALUE.log(log, "message", StringUtils.truncate(jsonString, 100), je);
            return jsonString;
        }
    }
}
