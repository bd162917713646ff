package com.torvoto.drcutils.connector;

import com.google.api.services.storage.model.StorageObject;
import com.torvoto.drcutils.exception.DrcConnectorException;
import com.torvoto.drcutils.stubs.StubServer;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.web.bind.annotation.RequestMethod;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DRCServiceAccountConnectorTest {
  @TempDir
  static Path folder;
  private static StubServer stub;
  private static Path credential;
  private static DRCServiceAccountConnector connector;

  @BeforeAll
  static void start() throws Exception {
    credential = folder.resolve("credential.json");
    stub = new StubServer(0, credential);
    connector = new DRCServiceAccountConnector(credential.toString(), 5000, "drc-bucket");
    connector.initialize(null);
  }

  @AfterAll
  static void stop() {
    stub.stop();
  }

  @Test
  void missingOrInvalidCredentialLeavesItUninitializedUntilALaterCallLoadsIt() throws Exception {
    Path later = folder.resolve("later.json");
    DRCServiceAccountConnector waiting = new DRCServiceAccountConnector(later.toString(), 5000, "drc-bucket");
    waiting.initialize(null);
    assertFalse(waiting.isInitialized());
    DrcConnectorException notInitialized = assertThrows(DrcConnectorException.class,
        () -> waiting.send(stub.getBaseUrl() + "/Participant", "{}", RequestMethod.POST));
    assertEquals("DRC is not initialized.", notInitialized.getMessage());
    Files.writeString(later, "{\"type\":\"service_account\"}");
    waiting.initialize(null);
    assertFalse(waiting.isInitialized());
    Files.copy(credential, later, StandardCopyOption.REPLACE_EXISTING);
    waiting.initialize(null);
    assertTrue(waiting.isInitialized());
  }

  @Test
  void sendDoesEachMethodWithTheTokenAndTheCallersIfMatch() throws Exception {
    HttpResponseWrapper created = connector.send(stub.getBaseUrl() + "/Participant", "{\"a\":1}", RequestMethod.POST);
    assertEquals(201, created.getStatusCode());
    String url = stub.getBaseUrl() + "/Participant/" + new JSONObject(created.getResponseBody()).getString("id");
    HttpResponseWrapper read = connector.send(url, null, RequestMethod.GET);
    assertEquals(created.getResponseBody(), read.getResponseBody());
    // The stand-in replaces only on a matching If-Match, whatever the case of the caller's key.
    HttpResponseWrapper replaced = connector.send(url, "{\"a\":2}", RequestMethod.PUT,
        Map.of("if-match", read.getHttpHeaders().getETag()));
    assertEquals(200, replaced.getStatusCode());
    HttpResponseWrapper patched = connector.send(url, "{\"b\":3}", RequestMethod.PATCH,
        Map.of("If-Match", replaced.getHttpHeaders().getETag()));
    assertEquals(200, patched.getStatusCode());
    JSONObject body = new JSONObject(patched.getResponseBody());
    assertEquals(2, body.getInt("a"));
    assertEquals(3, body.getInt("b"));
  }

  @Test
  void sendRejectsDelete() {
    DrcConnectorException e = assertThrows(DrcConnectorException.class,
        () -> connector.send(stub.getBaseUrl() + "/Participant/1", null, RequestMethod.DELETE));
    assertEquals("DELETE not supported", e.getMessage());
  }

  @Test
  void sendDataStoresTheFileUnderTheParticipantsNameOrTheGivenOne() throws Exception {
    byte[] data = "scan".getBytes(UTF_8);
    StorageObject png = connector.sendData(data, "consent", "P1", "image/png");
    assertTrue(png.getName().matches("Participant/P1/consent__\\d+\\.png"), png.getName());
    assertEquals("drc-bucket", png.getBucket());
    assertEquals(BigInteger.valueOf(4), png.getSize());
    String untyped = connector.sendData(data, "consent", "P1", " ").getName();
    assertTrue(untyped.matches("Participant/P1/consent__\\d+"), untyped);
    assertEquals("given/name.txt", connector.sendData(data, "given/name.txt", "text/plain").getName());
    // Later uploads of the same module and type keep their own objects.
    Set<String> names = new HashSet<>();
    for (int i = 0; i < 400; i++) {
      names.add(connector.sendData(data, "consent", "P2", "image/png").getName());
    }
    assertEquals(400, names.size());
    assertNull(connector.sendData(null, "consent", "P1", "image/png"));
    assertNull(connector.sendData(data, null, "text/plain"));
  }

  @Test
  void alwaysFailMakesSendAndSendDataThrowAtOnce() throws Exception {
    DRCServiceAccountConnector failing = new DRCServiceAccountConnector(credential.toString(), 5000, "drc-bucket");
    failing.initialize(null);
    failing.setShouldAlwaysFail(true);
    DrcConnectorException e = assertThrows(DrcConnectorException.class,
        () -> failing.send(stub.getBaseUrl() + "/Participant", "{}", RequestMethod.POST));
    assertEquals("Cannot send because I was intentionally told to fail.", e.getMessage());
    assertThrows(Exception.class, () -> failing.sendData(new byte[1], "given/name.txt", "text/plain"));
  }
}
