package com.torvoto.drcutils.example;

import com.google.api.services.storage.model.StorageObject;
import com.torvoto.drcutils.connector.DRCServiceAccountConnector;
import com.torvoto.drcutils.connector.HttpResponseWrapper;
import com.torvoto.drcutils.constants.DRCConstants;
import com.torvoto.drcutils.service.DRCBackendProcessorService;
import com.torvoto.drcutils.service.DRCRetryService;
import com.torvoto.drcutils.service.impl.DRCBackendProcessorServiceImpl;
import com.torvoto.drcutils.service.impl.DRCConfigServiceImpl;
import com.torvoto.drcutils.service.impl.DRCRetryServiceImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Plays the host application's part: joins the library's classes, creates a participant in DRC,
 * reads, replaces and patches it, then uploads a file for it to the bucket.
 * Arguments: credential file, DRC base URL, bucket, file to upload.
 */
public class DrcExample {
    public static void main(String[] args) throws Exception {
        String baseUrl = args[1];
        Path file = Paths.get(args[3]);
        DRCConfigServiceImpl config = new DRCConfigServiceImpl(true, baseUrl);
        DRCServiceAccountConnector connector = new DRCServiceAccountConnector(args[0], 10000, args[2]);
        DRCBackendProcessorService processor = new DRCBackendProcessorServiceImpl(connector, config);
        DRCRetryService retryService = new DRCRetryServiceImpl(config);

        processor.initialize(false);
        if (!processor.isInitialized()) {
            System.out.println("The DRC connection is not initialized: check the credential file " + args[0]);
            System.exit(1);
        }
        String participants = baseUrl + "/Participant";
        HttpResponseWrapper created = retryService.executeWithRetry(() -> processor.sendRequestReturnDetails(
                participants, "{\"givenName\":\"Ada\",\"withdrawn\":false}", RequestMethod.POST, null));
        print("POST", created);
        String id = processor.getIdFromResponse(created.getResponseBody());
        System.out.println("id: " + id);

        String participant = participants + "/" + id;
        HttpResponseWrapper read = retryService.executeWithRetry(
                () -> processor.sendRequestReturnDetails(participant, null, RequestMethod.GET, null));
        print("GET", read);
        Map<String, String> ifMatch = Map.of(DRCConstants.HEADER_KEY_IF_MATCH, read.getHttpHeaders().getETag());
        HttpResponseWrapper replaced = retryService.executeWithRetry(() -> processor.sendRequestReturnDetails(
                participant, "{\"givenName\":\"Ada\",\"withdrawn\":true}", RequestMethod.PUT, ifMatch));
        print("PUT", replaced);
        HttpResponseWrapper patched = retryService.executeWithRetry(() -> processor.sendRequestReturnDetails(
                participant, "{\"familyName\":\"Lovelace\"}", RequestMethod.PATCH, null));
        print("PATCH", patched);

        byte[] data = Files.readAllBytes(file);
        print(connector.sendData(data, "consent", id, "text/plain"));
        print(connector.sendData(data, "Participant/" + id + "/" + file.getFileName(), "text/plain"));
    }

    private static void print(String method, HttpResponseWrapper response) {
        System.out.println(method + " " + response.getStatusCode() + " ETag " + response.getHttpHeaders().getETag()
                + ": " + response.getResponseBody());
    }

    private static void print(StorageObject stored) {
        System.out.println("stored " + stored.getName() + " in " + stored.getBucket() + ": " + stored.getSize()
                + " bytes, md5 " + stored.getMd5Hash() + ", generation " + stored.getGeneration());
    }
}
