/*
 * Connects to DRC with a service-account credential file, sending JSON requests over HTTP and
 * uploading byte data to a storage bucket. initialize must succeed first: it loads the credential
 * with all storage scopes plus the email scope, then builds a request factory for send and a
 * Storage client for sendData, each on its own transport. send dispatches on RequestMethod to
 * doGet, doPost, doPut or doPatch, each of which runs setupRequest before executing, and wraps the
 * result in HttpResponseWrapper. While shouldAlwaysFail is set, send and the three-argument
 * sendData throw before doing any work.
 */
package com.torvoto.drcutils.connector;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.apache.v2.ApacheHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.storage.Storage;
import com.google.api.services.storage.StorageScopes;
import com.google.api.services.storage.model.StorageObject;
import com.torvoto.drcutils.constants.DRCConstants;
import com.torvoto.drcutils.exception.DrcConnectorException;
import com.torvoto.drcutils.logging.ErrorCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.PropertySource;
import org.springframework.web.bind.annotation.RequestMethod;

@PropertySource("classpath:/properties/application.properties")
public class DRCServiceAccountConnector implements SecureConnection {
  private static final Logger log = LoggerFactory.getLogger(DRCServiceAccountConnector.class);
  private static final String HTTP_SCOPE = "https://www.googleapis.com/auth/userinfo.email";
  private static final String APPLICATION_JSON = "application/json";
  /**
   * Source of the object name suffix drawn in getObjectNameForFile.
   */
  private final Random randomGenerator = new SecureRandom();

  private HttpTransport httpTransport;
  private GoogleCredential credential;
  private HttpRequestFactory requestFactory;
  /**
   * Read by initialize; a missing, unreadable or unparsable file leaves the connector
   * uninitialized instead of throwing.
   */
  private String certficateFilePath;
  /**
   * Read timeout in milliseconds that setupRequest applies to every DRC request; storage uploads
   * go through bucketStorage and never pass through setupRequest.
   */
  private int timeout;
  /**
   * Target bucket for every sendData upload, set both on the object metadata and on the insert
   * call.
   */
  private String storageBucketName;
  /**
   * Built from the same credential as requestFactory but on a separate trusted transport, not on
   * httpTransport.
   */
  private Storage bucketStorage;

  @Inject
  public DRCServiceAccountConnector(String certficateFilePath, int drcTimeout, String storageBucketName) {
    this.certficateFilePath = certficateFilePath;
    this.timeout = drcTimeout;
    this.storageBucketName = storageBucketName;
  }

  /**
   * Set only at the end of a successful initialize; sendData checks this flag, while send checks
   * the three fields it needs.
   */
  private boolean initialized = false;
  private boolean shouldAlwaysFail = false;

  /*
   * (non-Javadoc)
   *
   * @see
   * com.torvoto.drcutils.connector.SecureConnection#initialize(java.util.Map)
   */
  @Override
  public void initialize(Map<String, String> properties) throws GeneralSecurityException, IOException {
    // A repeat call after success does nothing; after a failed attempt the flag stays false, so
    // calling again retries with the same file path.
    if (initialized) {
      return;
    }
    log.debug("DRCServiceAccountConnector initializing...");
    // Assigned before the file checks, so after a failed attempt httpTransport is set while
    // credential and requestFactory stay null, which is why send tests all three.
    httpTransport = new ApacheHttpTransport();
    // Copied into a new set so the email scope can be added alongside the storage scopes.
    Collection<String> allScopes = new HashSet<>(StorageScopes.all());
    allScopes.add(HTTP_SCOPE);
    /*
     * 1. Check the file exists 2. Check the file is readable
     */
    File credentialFile = new File(certficateFilePath);
    if (!credentialFile.exists()) {
      ErrorCode.DRC_CREDS.log(log, "cannot be found", certficateFilePath);
      return;
    }
    // TODO: need to add the validation for certificate file.
    if (!credentialFile.canRead()) {
      ErrorCode.DRC_CREDS.log(log, "cannot be read", certficateFilePath);
      return;
    }
    // Any failure to parse or scope the credential is logged and swallowed, so initialize returns
    // normally with the connector still uninitialized; the stream is closed either way.
    try (InputStream is = new FileInputStream(credentialFile)) {
      credential = GoogleCredential.fromStream(is).createScoped(allScopes);
    } catch (Exception e) {
      ErrorCode.DRC_CREDS.log(log, "is invalid", certficateFilePath, e);
      return;
    }

    // Requests built by this factory carry the credential, which signs them when they are
    // executed.
    requestFactory = httpTransport.createRequestFactory(credential);
    // createStorage can throw GeneralSecurityException or IOException; either propagates out of
    // initialize with initialized still false.
    bucketStorage = createStorage(credential);
    initialized = true;
    log.debug("DRCServiceAccountConnector initialized successfully");
  }

  /*
   * (non-Javadoc)
   *
   * @see com.torvoto.drcutils.connector.SecureConnection#isInitialized()
   */
  @Override
  public boolean isInitialized() {
    return initialized;
  }

  /**
   * Logs DRC_FAIL on every call, whether the flag is being turned on or off.
   */
  public void setShouldAlwaysFail(boolean shouldItFail) {
    ErrorCode.DRC_FAIL.log(log);
    shouldAlwaysFail = shouldItFail;
  }

  private Storage createStorage(GoogleCredential credential) throws GeneralSecurityException, IOException {
    return new Storage.Builder(GoogleNetHttpTransport.newTrustedTransport(), new JacksonFactory(),
        credential).setApplicationName("Vibrent Server").build();
  }

  /*
   * (non-Javadoc)
   *
   * @see com.torvoto.drcutils.connector.SecureConnection#send(java.lang .
   * String, java.lang.String, org.springframework.web.bind.annotation.RequestMethod)
   */
  @Override
  public HttpResponseWrapper send(String apiUrl, String payload, RequestMethod method)
      throws DrcConnectorException {
    return send(apiUrl, payload, method, null);
  }

  /*
   * (non-Javadoc)
   *
   * @see com.torvoto.drcutils.connector.SecureConnection#send(java.lang .
   * String, java.lang.String, org.springframework.web.bind.annotation.RequestMethod,
   * java.util.Map)
   */
  @Override
  public HttpResponseWrapper send(String apiUrl, String payload, RequestMethod method, Map<String, String> headers)
      throws DrcConnectorException {
    // Checked before the initialization test, so a forced failure takes precedence even on an
    // uninitialized connector.
    if (shouldAlwaysFail) {
      throw new DrcConnectorException("Cannot send because I was intentionally told to fail.");
    }
    if (httpTransport == null || credential == null || requestFactory == null) {
      ErrorCode.DRC_MISSING_ERROR.log(log);
      throw new DrcConnectorException("DRC is not initialized.");
    }

    // Anything thrown in this block, including the unsupported-method exception below and
    // IOExceptions from execute, is rewrapped with the original as cause. A null method makes the
    // switch throw NullPointerException, which is wrapped the same way.
    try {
      @SuppressWarnings("resource")
      HttpResponse httpResponse;
      // call proper method
      switch (method) {
        case GET:
          httpResponse = doGet(apiUrl, headers);
          break;
        case POST:
          httpResponse = doPost(apiUrl, payload, headers);
          break;
        case PUT:
          httpResponse = doPut(apiUrl, payload, headers);
          break;
        case PATCH:
          httpResponse = doPatch(apiUrl, payload, headers);
          break;
        default:
          // DELETE, HEAD and any other RequestMethod value end up here and fail before a request
          // is built.
          throw new DrcConnectorException(method + " not supported");
      }

      // Error statuses reach this line as ordinary responses, and the wrapper reads the whole body
      // at this point.
      return new HttpResponseWrapper(httpResponse);
    } catch (Exception e) {
      throw new DrcConnectorException(e.getMessage(), e);
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see com.torvoto.drcutils.connector.SecureConnection#sendData(byte [],
   * java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public StorageObject sendData(byte[] data, String moduleName, String participantId, String contentType)
      throws Exception {
    // Returns null without throwing when uninitialized or when data or participantId is null;
    // moduleName is not checked, so a null one appears as the text null in the object name.
    if (!initialized || data == null || participantId == null) {
      return null;
    }
    // A fresh random name is made on each call, so retrying the same data creates a second object
    // instead of replacing the first.
    String objectName = getObjectNameForFile(moduleName, participantId, contentType);
    return sendData(data, objectName, contentType);
  }

  /*
   * (non-Javadoc)
   *
   * @see com.torvoto.drcutils.connector.SecureConnection#sendData(byte [],
   * java.lang.String, java.lang.String)
   */
  @Override
  public StorageObject sendData(byte[] data, String objectName, String contentType) throws Exception {
    if (shouldAlwaysFail) {
      throw new Exception("Cannot send because I was intentionally told to fail.");
    }
    // Same silent null return as the other overload, so a null result means nothing was uploaded.
    if (!initialized || data == null || objectName == null) {
      return null;
    }
    StorageObject completedObject;
    try {
      ByteArrayContent mediaContent = new ByteArrayContent(contentType, data);
      StorageObject content = new StorageObject();
      content.setBucket(storageBucketName);
      content.setName(objectName);
      content.setContentType(contentType);
      // insert uploads mediaContent as the object's bytes, with content supplying the name and
      // content type.
      Storage.Objects.Insert insert = bucketStorage.objects().insert(storageBucketName, content, mediaContent);
      log.debug("inserting media content with the name : {}", content.getName());
      completedObject = insert.execute();
      log.debug("execution finished, object created with id : {}, name: {}, access control: {}",
          completedObject.getId(), completedObject.getName(), completedObject.getAcl());
    } catch (Exception e) {
      // Logged and rethrown unchanged, so callers see the original exception type.
      ErrorCode.DRC_UPLOAD.log(log, e);
      throw e;
    }
    return completedObject;
  }

  /**
   * Example: "image/png", participant "P1", module "consent" gives
   * "Participant/P1/consent__4821.png". The suffix is an unsigned 64-bit number, so later uploads
   * keep their own names. A type without '/' is used whole, so "pdf" gives ".pdf". A blank or
   * null type gives no extension.
   */
  private String getObjectNameForFile(String moduleName, String participantId, String contentType) {
    // object name: participant folder, module name, random suffix and extension taken from the content type
    String extension = "";
    if (StringUtils.isNotBlank(contentType)) {
      extension = "." + contentType.substring(contentType.lastIndexOf('/') + 1, contentType.length());
    }
    return "Participant/" + participantId + "/" + moduleName + "__" + Long.toUnsignedString(randomGenerator.nextLong())
        + extension;
  }

  /**
   * GET builds no request content, so the payload given to send is dropped for this method.
   */
  private HttpResponse doGet(String apiUrl, Map<String, String> headers) throws IOException {
    GenericUrl url = new GenericUrl(apiUrl);
    HttpRequest request = requestFactory.buildGetRequest(url);
    setupRequest(request, headers);

    return request.execute();
  }

  private HttpResponse doPost(String apiUrl, String payload, Map<String, String> headers) throws IOException {
    GenericUrl url = new GenericUrl(apiUrl);
    // The payload becomes a JSON body; doPut and doPatch build theirs the same way and differ only
    // in the HTTP verb.
    HttpRequest request = requestFactory.buildPostRequest(url, ByteArrayContent.fromString(APPLICATION_JSON, payload));
    setupRequest(request, headers);

    return request.execute();
  }

  private HttpResponse doPut(String apiUrl, String payload, Map<String, String> headers) throws IOException {
    GenericUrl url = new GenericUrl(apiUrl);
    HttpRequest request = requestFactory.buildPutRequest(url, ByteArrayContent.fromString(APPLICATION_JSON, payload));
    setupRequest(request, headers);

    return request.execute();
  }

  private HttpResponse doPatch(String apiUrl, String payload, Map<String, String> headers) throws IOException {
    GenericUrl url = new GenericUrl(apiUrl);
    HttpRequest request = requestFactory.buildPatchRequest(url,
        ByteArrayContent.fromString(APPLICATION_JSON, payload));
    setupRequest(request, headers);

    return request.execute();
  }

  /**
   * Only the read timeout is set, in milliseconds. The JSON content type is forced even on GET.
   * Caller headers are applied afterwards, so they can replace both it and Authorization. Every
   * response is handed back whatever its status, so callers map error statuses themselves.
   */
  @SuppressWarnings("deprecation")
  private void setupRequest(HttpRequest request, Map<String, String> headers) {
    // Set timeout
    request.setReadTimeout(timeout);
    request.setThrowExceptionOnExecuteError(false);
    // Ensure correct header content type
    request.getHeaders().setContentType(APPLICATION_JSON);

    // Override Google Credential authorization if Authorization header passed in to
    // the API
    HttpHeaders httpHeaders = request.getHeaders();
    // With a null headers map only the timeout, error handling and content type set above apply.
    if (httpHeaders != null && headers != null) {
      for (Map.Entry<String, String> header : headers.entrySet()) {
        // If-Match is matched in any letter case and set through setIfMatch; every other entry is
        // stored under the caller's key exactly as given.
        if (header.getKey().equalsIgnoreCase(DRCConstants.HEADER_KEY_IF_MATCH)) {
          httpHeaders.setIfMatch(header.getValue());
        } else {
          httpHeaders.put(header.getKey(), header.getValue());
        }
      }
    }
  }
}
