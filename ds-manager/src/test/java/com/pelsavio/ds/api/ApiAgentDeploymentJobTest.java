/*
 * Signs in to a running manager and works through three /api resources in one test: it asks for a
 * Linux deployment script, reads the agent version controls of profiles 0 and 1, and posts a
 * certificate as trusted for SSL. Each step checks the status code and parses the JSON answer with
 * Jackson where the content matters. The certificate list is expected to hold exactly one entry
 * afterwards, so the test relies on no other certificate being stored on that manager.
 */
package com.pelsavio.ds.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * /api agent deployment: a Linux deployment script that points at this manager, and the agent
 * version controls of the default profile (only profile 0 exists), and a trusted certificate.
 */
class ApiAgentDeploymentJobTest {

    /** A self-signed certificate of CN=api-job-test, valid until 2036. */
    private static final String CERTIFICATE = String.join("\\n",
            "-----BEGIN CERTIFICATE-----",
            "MIIDDzCCAfegAwIBAgIUZ7f8oc2NV7JHe9NupOlkHpxMFycwDQYJKoZIhvcNAQEL",
            "BQAwFzEVMBMGA1UEAwwMYXBpLWpvYi10ZXN0MB4XDTI2MTIxNzA2NTYyOFoXDTM2",
            "MTIxNDA2NTYyOFowFzEVMBMGA1UEAwwMYXBpLWpvYi10ZXN0MIIBIjANBgkqhkiG",
            "9w0BAQEFAAOCAQ8AMIIBCgKCAQEA8PRAz63Nr0CWlCKIBM7piPKWUCYe+jC8UAq7",
            "On5CHzwWK6XZYXlV1ambS5wo74mRNmepeTOM0e3a/jI06Wy8XxS5WhZsgQ1Oyeq3",
            "/fdOB41pfoYv94xainzOXosH3dZ4kGYKzUqWMmZTRrVtA+72MKRkdvNowoaQzI1o",
            "NVntN47zMOMU0RGr7am16YObX4QOJtZBSgZEcVBD5eTDF6ExVyoDyqeaGUHJoYq3",
            "zdKYBWa7TjJUoEPFOyUokfCZ9BhL6nlgvSGOzQIsZ8ERofEulCU6dY9iTdeJb0mU",
            "526gzwGdKm9zgv/1nGQO+Y/1cxkAnPFEf5IMfF9bH0vixa8zCQIDAQABo1MwUTAd",
            "BgNVHQ4EFgQU7aglgu5e4x+hbYCVLkqJrb0HIPMwHwYDVR0jBBgwFoAU7aglgu5e",
            "4x+hbYCVLkqJrb0HIPMwDwYDVR0TAQH/BAUwAwEB/zANBgkqhkiG9w0BAQsFAAOC",
            "AQEAvJf9kl6QhT4JbLM/heMDVgks0M1T2xTsivIp3mvJNDvCgR9QmmA0w14dcu3L",
            "4xCpE6kk2o93WNBvs6+o+qHpOqwwQkZENBaEta93aQ34wRSKfulswKzeHkU6kljI",
            "lyt8C/XtuvwdiA1LvW772dCC+juoT1FRJM9hMHhFd/eYidHluQSremFZcFSrYuOo",
            "YHu9ZFumfa82I4W5tn17oxk6VZxkzsBuxCWmEXwpT8C7DZQCywsZaPSbcerEjdvZ",
            "rKnilyVHE/ankhoofVLmbF4U33XDrVnUnjvUiliBQaK7D70iUIHYdTsrb0Vla1kb",
            "vdipbM4uNAMvT1DA8/WS1DL0iQ==",
            "-----END CERTIFICATE-----");

    @Test
    void aDeploymentScriptPointsAtThisManagerAndACertificateIsTrusted() throws Exception {
        Map<String, String> session = RunningManager.apiSignIn();

        // The response echoes the platform and carries the script text in scriptBody.
        HttpResponse<String> script = RunningManager.api("POST", "agentdeploymentscripts", session, "{\"platform\":\"linux\"}");
        assertEquals(200, script.statusCode(), script.body());
        JsonNode body = new ObjectMapper().readTree(script.body());
        assertEquals("linux", body.get("platform").asText());
        String port = RunningManager.baseUrl().substring(RunningManager.baseUrl().lastIndexOf(':') + 1);
        assertTrue(body.get("scriptBody").asText().startsWith("#!/bin/bash"), body.get("scriptBody").asText());
        // The script must contain ":<port>'", meaning the manager's address ends inside a
        // single-quoted value.
        assertTrue(body.get("scriptBody").asText().contains(":" + port + "'"), body.get("scriptBody").asText());

        // Profile 0 answers 200, while profile 1 answers 404 with the message key saying only the
        // default profile is supported.
        assertEquals(200, RunningManager.api("GET", "agentversioncontrolprofiles/0/agentversioncontrols", session, null).statusCode());
        HttpResponse<String> otherProfile = RunningManager.api("GET", "agentversioncontrolprofiles/1/agentversioncontrols", session, null);
        assertEquals(404, otherProfile.statusCode());
        assertTrue(otherProfile.body().contains("error.agentVersionControl.onlySupportDefaultProfileForNow"), otherProfile.body());

        // CERTIFICATE is joined with a literal backslash and n, not newlines, so it drops straight
        // into this JSON string, where \n is the JSON escape for a line break.
        HttpResponse<String> trusted = RunningManager.api("POST", "certificates", session,
                "{\"certificate\":\"" + CERTIFICATE + "\",\"purpose\":\"SSL\"}");
        assertEquals(200, trusted.statusCode(), trusted.body());
        // Exactly one certificate is expected, and its subject is read from
        // certificateDetails.subjectDN.
        JsonNode certificates = new ObjectMapper().readTree(RunningManager.api("GET", "certificates", session, null).body()).get("certificates");
        assertEquals(1, certificates.size());
        assertEquals("CN=api-job-test", certificates.get(0).get("certificateDetails").get("subjectDN").asText());
        // Text that is not a certificate is refused with 400 and error.certificates.invalid.
        HttpResponse<String> refused = RunningManager.api("POST", "certificates", session, "{\"certificate\":\"not a certificate\",\"purpose\":\"SSL\"}");
        assertEquals(400, refused.statusCode());
        assertTrue(refused.body().contains("error.certificates.invalid"), refused.body());
    }
}
