/*
 * Holds the status, body and headers of a DRC response so callers can read them after the exchange
 * is over. The response constructor reads the body once as a string, while the other constructors
 * take given values and keep no response.
 */
package com.torvoto.drcutils.connector;

import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpResponse;

import java.io.IOException;

public class HttpResponseWrapper {

  private HttpResponse consumedResponse;
  private String responseBody;
  private Integer statusCode;
  private HttpHeaders httpHeaders;

  public HttpResponseWrapper(final HttpResponse originalResponse) throws IOException {
    this.consumedResponse = originalResponse;
    // A null response leaves every field null, statusCode included.
    this.responseBody = originalResponse == null ? null : originalResponse.parseAsString();
    this.statusCode = originalResponse == null ? null : originalResponse.getStatusCode();
    this.httpHeaders = originalResponse == null ? null : originalResponse.getHeaders();

  }

  /**
   * No headers or response are kept, so getHttpHeaders and getConsumedResponse return null.
   */
  public HttpResponseWrapper(Integer statusCode, String responseBody) {
    this.statusCode = statusCode;
    this.responseBody = responseBody;
  }

  public HttpResponseWrapper(Integer statusCode, String responseBody, HttpHeaders headers) {
    this.statusCode = statusCode;
    this.responseBody = responseBody;
    this.httpHeaders = headers;
  }

  public HttpResponse getConsumedResponse() {
    return consumedResponse;
  }

  public String getResponseBody() {
    return responseBody;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public HttpHeaders getHttpHeaders() {
    return httpHeaders;
  }
}
