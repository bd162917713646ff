/*
 * Stand-in, for local runs and tests only, for the three hosts the library talks to and that can't
 * be reached here: Google's OAuth token endpoint (a plain sign-in stand-in that trades any
 * JWT-bearer assertion for a token), the DRC API (JSON resources kept in memory) and Cloud
 * Storage's resumable objects.insert (objects kept in memory). One server on localhost serves all
 * three; when it starts it writes a service-account credential file with a fresh key that points
 * at it.
 */
package com.torvoto.drcutils.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    /** System property that the https Handler reads the stand-in's port from. */
    public static final String PORT_PROPERTY = "drc.stub.port";
    private static final String TOKEN_PATH = "/token";
    private static final String UPLOAD_PATH = "/upload/storage/v1/b/";
    private static final String JWT_BEARER = "urn:ietf:params:oauth:grant-type:jwt-bearer";

    private record Resource(JSONObject body, String etag) {
    }

    private final HttpServer server;
    // The server's one dispatcher thread runs every handler, so plain collections do.
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, Resource> resources = new HashMap<>();
    private final Map<String, JSONObject> pendingUploads = new HashMap<>();
    private final Map<String, byte[]> storedObjects = new HashMap<>();
    private long counter = 0;

    /**
     * Starts on localhost at port (0 takes a free one), sets PORT_PROPERTY to it and writes the
     * credential file.
     */
    public StubServer(int port, Path credentialFile) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty(PORT_PROPERTY, String.valueOf(getPort()));
        writeCredential(credentialFile);
    }

    public static void main(String[] args) throws Exception {
        StubServer stub = new StubServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Stand-in listening on " + stub.getBaseUrl());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://localhost:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void writeCredential(Path credentialFile) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String key = Base64.getMimeEncoder(64, new byte[] {'\n'})
                .encodeToString(generator.generateKeyPair().getPrivate().getEncoded());
        JSONObject credential = new JSONObject()
                .put("type", "service_account")
                .put("client_id", "100000000000000000001")
                .put("client_email", "drcutils@localhost")
                .put("private_key_id", UUID.randomUUID().toString())
                .put("private_key", "-----BEGIN PRIVATE KEY-----\n" + key + "\n-----END PRIVATE KEY-----\n")
                .put("token_uri", getBaseUrl() + TOKEN_PATH);
        // Written beside the target, then moved, so a reader never sees half a file.
        Path temporary = Files.createTempFile(credentialFile.toAbsolutePath().getParent(), "credential", ".tmp");
        Files.writeString(temporary, credential.toString(2));
        Files.move(temporary, credentialFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.equals(TOKEN_PATH)) {
                issueToken(exchange, new String(body, UTF_8));
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
                send(exchange, 401, error("missing or unknown bearer token"));
            } else if (path.startsWith(UPLOAD_PATH)) {
                upload(exchange, path.substring(UPLOAD_PATH.length()).replaceFirst("/o$", ""), body);
            } else {
                serveResource(exchange, path.replaceFirst("/+$", ""), new String(body, UTF_8));
            }
        } catch (JSONException e) {
            send(exchange, 400, error("body is not JSON: " + e.getMessage()));
        } catch (Exception e) {
            send(exchange, 500, error(String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private void issueToken(HttpExchange exchange, String form) throws IOException {
        Map<String, String> fields = parseForm(form);
        if (!JWT_BEARER.equals(fields.get("grant_type")) || fields.get("assertion") == null) {
            send(exchange, 400, new JSONObject().put("error", "invalid_grant").toString());
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        send(exchange, 200, new JSONObject().put("access_token", token).put("token_type", "Bearer")
                .put("expires_in", 3600).toString());
    }

    /** POST path creates path/{id}; GET, PUT (If-Match required) and PATCH (If-Match checked if sent) path/{id}. */
    private void serveResource(HttpExchange exchange, String path, String body) throws IOException {
        String method = exchange.getRequestMethod();
        JSONObject json = method.equals("GET") ? null : new JSONObject(body);
        if (method.equals("POST")) {
            String id = String.valueOf(++counter);
            sendResource(exchange, 201, store(path + "/" + id, json.put("id", id)));
            return;
        }
        Resource current = resources.get(path);
        String ifMatch = exchange.getRequestHeaders().getFirst("If-Match");
        if (current == null) {
            send(exchange, 404, error("no resource at " + path));
        } else if (method.equals("GET")) {
            sendResource(exchange, 200, current);
        } else if (!method.equals("PUT") && !method.equals("PATCH")) {
            send(exchange, 405, error(method + " is not allowed"));
        } else if ((method.equals("PUT") || ifMatch != null) && !current.etag().equals(ifMatch)) {
            send(exchange, 412, error("If-Match does not match " + current.etag()));
        } else if (method.equals("PUT")) {
            sendResource(exchange, 200, store(path, json.put("id", current.body().get("id"))));
        } else {
            json.keySet().forEach(key -> current.body().put(key, json.get(key)));
            sendResource(exchange, 200, store(path, current.body()));
        }
    }

    private Resource store(String path, JSONObject body) {
        Resource resource = new Resource(body, "W/\"" + ++counter + "\"");
        resources.put(path, resource);
        return resource;
    }

    private static void sendResource(HttpExchange exchange, int status, Resource resource) throws IOException {
        exchange.getResponseHeaders().set("ETag", resource.etag());
        send(exchange, status, resource.body().toString());
    }

    /**
     * Resumable objects.insert: the POST carries the metadata (gzipped as the client sends it) and
     * gets the upload's Location; the PUT to it carries the bytes and gets the object's metadata.
     */
    private void upload(HttpExchange exchange, String bucket, byte[] body) throws Exception {
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        String uploadId = query.get("upload_id");
        if (uploadId == null && exchange.getRequestMethod().equals("POST")) {
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            }
            JSONObject metadata = new JSONObject(new String(body, UTF_8)).put("bucket", bucket);
            uploadId = UUID.randomUUID().toString();
            pendingUploads.put(uploadId, metadata);
            exchange.getResponseHeaders().set("Location", "http://" + exchange.getRequestHeaders().getFirst("Host")
                    + exchange.getRequestURI().getPath() + "?uploadType=resumable&upload_id=" + uploadId);
            send(exchange, 200, "");
        } else if (uploadId != null && exchange.getRequestMethod().equals("PUT") && pendingUploads.containsKey(uploadId)) {
            JSONObject metadata = pendingUploads.remove(uploadId);
            String name = metadata.getString("name");
            String generation = String.valueOf(++counter);
            storedObjects.put(bucket + "/" + name, body);
            send(exchange, 200, metadata.put("size", String.valueOf(body.length))
                    .put("md5Hash", Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body)))
                    .put("generation", generation).put("id", bucket + "/" + name + "/" + generation).toString());
        } else {
            send(exchange, 404, error("no such upload"));
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form == null ? new String[0] : form.split("&")) {
            String[] parts = pair.split("=", 2);
            fields.put(URLDecoder.decode(parts[0], UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], UTF_8) : "");
        }
        return fields;
    }

    private static String error(String message) {
        return new JSONObject().put("message", message).toString();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
    }
}
