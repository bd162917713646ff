/*
 * Contract for sending requests to the DRC backend: callers initialize the connection, may check
 * isInitialized, then send requests and pull an id from a JSON response body.
 */
package com.torvoto.drcutils.service;

import com.torvoto.drcutils.connector.HttpResponseWrapper;
import com.torvoto.drcutils.exception.DrcConnectorException;

import java.util.Map;

import org.springframework.web.bind.annotation.RequestMethod;

public interface DRCBackendProcessorService {

    void initialize(final boolean force) throws Exception;

    void deInitialize();

    boolean isInitialized();

    HttpResponseWrapper sendRequestReturnDetails(String url, String content,
                                                 RequestMethod method, Map<String, String> headers) throws Exception;

    /**
     * In DRCBackendProcessorServiceImpl this returns any status code inside the wrapper and throws
     * only when no response arrives.
     */
    HttpResponseWrapper sendRequest(String url, String content,
                                    RequestMethod method, Map<String, String> headers) throws DrcConnectorException;

    String getIdFromResponse(String response);

}
