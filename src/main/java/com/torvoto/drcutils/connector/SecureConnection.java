package com.torvoto.drcutils.connector;

import com.google.api.services.storage.model.StorageObject;
import com.torvoto.drcutils.exception.DrcConnectorException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Map;

import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Sends authenticated requests to DRC and uploads data to storage. Call initialize first, then
 * check isInitialized: DRCServiceAccountConnector logs credential problems instead of throwing. The
 * sendData overloads may return null when nothing was uploaded, and send reports every failure,
 * including unsupported methods, as DrcConnectorException.
 */
public interface SecureConnection {

  /**
   * initialize the connection object
   *
   * @param properties - properties that need to be set in the object.
   * @throws GeneralSecurityException - throws the exception if there is error initializing the
   *                                  connection
   * @throws IOException              - throws IO exception
   */
  void initialize(Map<String, String> properties) throws GeneralSecurityException, IOException;

  /**
   * function to check if connection is initialized
   *
   * @return - flag indicates if connection is initialized
   */
  boolean isInitialized();

  /**
   * Send data under an object name built from the participant, the module and the content type
   *
   * @param data          the data
   * @param moduleName    the module the data belongs to, used in the object name
   * @param participantId the participant Id
   * @param contentType   mime type of the data, also used for the file extension
   * @return - Metadata information about the object persisted by the google service
   * @throws Exception - throws generic exception
   */
  StorageObject sendData(byte[] data, String moduleName, String participantId, String contentType) throws Exception;

  /**
   * Send data file to the server
   *
   * @param data        the data
   * @param objectName  the name of the object to store
   * @param contentType mime type of the file being uploaded
   * @return - Metadata information about the object persisted by the google service
   * @throws Exception - throws generic exception
   */
  StorageObject sendData(byte[] data, String objectName, String contentType) throws Exception;

  /**
   * Send a request to DRC
   *
   * @param url     the API to call
   * @param payload the request body to send
   * @param method  the RequestMethod to send
   * @return the wrapped response
   * @throws DrcConnectorException thrown to denote all errors in processing
   */
  HttpResponseWrapper send(String url, String payload, RequestMethod method) throws DrcConnectorException;

  /**
   * Overloaded method of send to be able to add headers to the request to be sent to DRC
   *
   * @param url     the API to call
   * @param payload the request body to send
   * @param method  the RequestMethod to send
   * @param headers the headers to set for the request
   * @return the wrapped response
   * @throws DrcConnectorException thrown to denote all errors in processing
   */
  HttpResponseWrapper send(String url, String payload, RequestMethod method,
      Map<String, String> headers) throws DrcConnectorException;
}
