package com.pelsavio.ds.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * /api cloud and virtual connectors. The vCenter, AWS and GCP servers are outside; what runs here
 * is the lists and the local refusals of incomplete or unusable connectors, with nothing saved.
 */
class ApiConnectorsJobTest {

    @Test
    void incompleteConnectorsAreRefusedLocallyAndNothingIsSaved() throws Exception {
        Map<String, String> session = RunningManager.apiSignIn();

        HttpResponse<String> vCenter = RunningManager.api("POST", "vcenterconnectors", session,
                "{\"name\":\"API vCenter\",\"address\":\"127.0.0.1\",\"port\":9,\"username\":\"u\",\"password\":\"p\"}");
        assertEquals(400, vCenter.statusCode(), vCenter.body());
        assertTrue(vCenter.body().contains("error.invalidServerAddress"), vCenter.body());
        assertEquals("{\"vcenterconnectors\":[]}", RunningManager.api("GET", "vcenterconnectors", session, null).body());

        HttpResponse<String> aws = RunningManager.api("POST", "awsconnectors", session, "{\"displayName\":\"API AWS\"}");
        assertEquals(400, aws.statusCode(), aws.body());
        assertTrue(aws.body().contains("error.missingParameter"), aws.body());
        assertEquals("{\"awsConnectors\":[]}", RunningManager.api("GET", "awsconnectors", session, null).body());

        HttpResponse<String> gcp = RunningManager.api("POST", "gcpconnectors", session, "{\"name\":\"API GCP\",\"serviceAccount\":\"e30=\"}");
        assertEquals(400, gcp.statusCode(), gcp.body());
        assertTrue(gcp.body().contains("error.gcpconnectors.serviceAccountIsInvalid"), gcp.body());
        // a well-formed key whose private key cannot be read: the connection test refuses it
        String badKey = Base64.getEncoder().encodeToString(("{\"type\":\"service_account\",\"project_id\":\"p1\",\"private_key_id\":\"k1\","
                + "\"private_key\":\"-----BEGIN PRIVATE KEY-----\\nAAAA\\n-----END PRIVATE KEY-----\\n\",\"client_email\":\"a@p1.iam.gserviceaccount.com\"}")
                .getBytes(StandardCharsets.UTF_8));
        HttpResponse<String> gcpBadKey = RunningManager.api("POST", "gcpconnectors", session, "{\"name\":\"API GCP\",\"serviceAccount\":\"" + badKey + "\"}");
        assertEquals(400, gcpBadKey.statusCode(), gcpBadKey.body());
        assertTrue(gcpBadKey.body().contains("error.gcpconnectors.serviceAccountIsInvalid"), gcpBadKey.body());
        assertEquals("{\"gcpconnectors\":[]}", RunningManager.api("GET", "gcpconnectors", session, null).body());
    }
}
