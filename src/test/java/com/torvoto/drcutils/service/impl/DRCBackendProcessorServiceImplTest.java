package com.torvoto.drcutils.service.impl;

import com.google.api.services.storage.model.StorageObject;
import com.sun.net.httpserver.HttpServer;
import com.torvoto.drcutils.connector.DRCServiceAccountConnector;
import com.torvoto.drcutils.connector.HttpResponseWrapper;
import com.torvoto.drcutils.connector.SecureConnection;
import com.torvoto.drcutils.exception.DrcConnectorException;
import com.torvoto.drcutils.exception.RecoverableNetworkException;
import com.torvoto.drcutils.stubs.StubServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.web.bind.annotation.RequestMethod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DRCBackendProcessorServiceImplTest {
    @TempDir
    static Path folder;
    private static StubServer stub;
    private static DRCBackendProcessorServiceImpl processor;
    private static String participants;
    private static String credential;

    @BeforeAll
    static void start() throws Exception {
        credential = folder.resolve("credential.json").toString();
        stub = new StubServer(0, Path.of(credential));
        participants = stub.getBaseUrl() + "/rdr/v1/Participant";
        DRCConfigServiceImpl config = new DRCConfigServiceImpl(true, stub.getBaseUrl() + "/rdr/v1");
        processor = new DRCBackendProcessorServiceImpl(
                new DRCServiceAccountConnector(credential, 5000, "drc-bucket"), config);
        processor.initialize(false);
    }

    @AfterAll
    static void stop() {
        stub.stop();
    }

    @Test
    void initializeConnectsWhenForcedOrWhenPostProcessingIsOn() throws Exception {
        assertTrue(processor.isInitialized());
        DRCServiceAccountConnector connector = new DRCServiceAccountConnector(credential, 5000, "drc-bucket");
        DRCBackendProcessorServiceImpl idle = new DRCBackendProcessorServiceImpl(connector, new DRCConfigServiceImpl(false, null));
        idle.initialize(false);
        assertFalse(idle.isInitialized());
        assertFalse(connector.isInitialized());
        idle.initialize(true);
        assertTrue(idle.isInitialized());
        idle.deInitialize();
        assertFalse(idle.isInitialized());
    }

    @Test
    void sendRequestReturnDetailsReturnsSuccessAndEndsOnClientErrors() throws Exception {
        HttpResponseWrapper created = processor.sendRequestReturnDetails(participants, "{\"a\":1}", RequestMethod.POST, null);
        assertEquals(201, created.getStatusCode());
        DrcConnectorException missing = assertThrows(DrcConnectorException.class,
                () -> processor.sendRequestReturnDetails(participants + "/none", null, RequestMethod.GET, null));
        assertEquals("error.drc.connection", missing.getErrorCode());
        assertTrue(missing.getDescription().contains("no resource"), missing.getDescription());
    }

    @Test
    void sendRequestHandsBackErrorStatuses() throws Exception {
        assertEquals(404, processor.sendRequest(participants + "/none", null, RequestMethod.GET, null).getStatusCode());
        assertThrows(DrcConnectorException.class,
                () -> withResponse(null).sendRequest(participants, null, RequestMethod.GET, null));
    }

    @Test
    void getIdFromResponseReadsTheIdOrGivesNull() throws Exception {
        String body = processor.sendRequestReturnDetails(participants, "{\"a\":1}", RequestMethod.POST, null).getResponseBody();
        assertEquals(body, processor.sendRequestReturnDetails(participants + "/" + processor.getIdFromResponse(body),
                null, RequestMethod.GET, null).getResponseBody());
        assertNull(processor.getIdFromResponse("{\"a\":1}"));
        assertNull(processor.getIdFromResponse("not json"));
        assertNull(processor.getIdFromResponse(null));
    }

    @Test
    void retryServiceRepeatsACallThatAnswered503() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        HttpServer flaky = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        flaky.createContext("/", exchange -> {
            exchange.sendResponseHeaders(calls.incrementAndGet() == 1 ? 503 : 200, -1);
            exchange.close();
        });
        flaky.start();
        try {
            HttpResponseWrapper response = new DRCRetryServiceImpl(new DRCConfigServiceImpl(true, null))
                    .executeWithRetry(() -> processor.sendRequestReturnDetails(
                            "http://localhost:" + flaky.getAddress().getPort() + "/", "{}", RequestMethod.POST, null));
            assertEquals(200, response.getStatusCode());
            assertEquals(2, calls.get());
        } finally {
            flaky.stop(0);
        }
    }

    @Test
    void statusesAbove500ButThe599MarkerAreRecoverableAndNoResponseIsFinal() {
        assertThrows(RecoverableNetworkException.class, () -> withResponse(
                new HttpResponseWrapper(503, "busy")).sendRequestReturnDetails(participants, null, RequestMethod.GET, null));
        assertThrows(RecoverableNetworkException.class, () -> withResponse(
                new HttpResponseWrapper(503, null)).sendRequestReturnDetails(participants, null, RequestMethod.GET, null));
        DrcConnectorException strange = assertThrows(DrcConnectorException.class, () -> withResponse(
                new HttpResponseWrapper(599, "odd")).sendRequestReturnDetails(participants, null, RequestMethod.GET, null));
        assertEquals("error.drc.connection", strange.getErrorCode());
        assertThrows(DrcConnectorException.class,
                () -> withResponse(null).sendRequestReturnDetails(participants, null, RequestMethod.GET, null));
    }

    private static DRCBackendProcessorServiceImpl withResponse(HttpResponseWrapper response) {
        return new DRCBackendProcessorServiceImpl(new FixedResponseConnection(response), new DRCConfigServiceImpl(true, null));
    }

    /** Stands in for the connector where a status can't be had from the stand-in, or no response at all. */
    private record FixedResponseConnection(HttpResponseWrapper response) implements SecureConnection {
        @Override
        public void initialize(Map<String, String> properties) {
        }

        @Override
        public boolean isInitialized() {
            return true;
        }

        @Override
        public StorageObject sendData(byte[] data, String moduleName, String participantId, String contentType) {
            return null;
        }

        @Override
        public StorageObject sendData(byte[] data, String objectName, String contentType) {
            return null;
        }

        @Override
        public HttpResponseWrapper send(String url, String payload, RequestMethod method) {
            return response;
        }

        @Override
        public HttpResponseWrapper send(String url, String payload, RequestMethod method, Map<String, String> headers) {
            return response;
        }
    }
}
