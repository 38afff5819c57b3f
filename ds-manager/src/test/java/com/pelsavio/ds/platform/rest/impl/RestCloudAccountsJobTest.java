package com.pelsavio.ds.platform.rest.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * Cloud accounts through /rest. Adding one needs the cloud provider, so only the local part
 * runs here: the list, and the refusals made before any provider is called (no type, an unknown
 * type, an Azure endpoint outside the known clouds, no session, an unknown AWS account). A vCloud
 * account added with no name while a small vCloud of the test answers is named after its
 * organisation, as its group is; added with real-time synchronization it gets its cloud thread,
 * keeps the flag when only renamed, and loses the thread when changed to none.
 */
class RestCloudAccountsJobTest {

    private static HttpResponse<String> add(String sID, String element) throws Exception {
        return RunningManager.rest("POST", "cloudaccounts", null,
                "{\"createCloudAccountRequest\":{\"sessionId\":\"" + sID + "\",\"cloudAccountElement\":{" + element + "}}}");
    }

    @Test
    void accountsThatCannotBeAddedAreRefusedLocally() throws Exception {
        String sID = RunningManager.restSignIn();
        assertTrue(RunningManager.rest("GET", "cloudaccounts", sID, null).body().startsWith("{\"listCloudAccountsResponse\":{\"cloudAccounts\":["));

        assertEquals(400, add(sID, "\"name\":\"no type\"").statusCode());
        HttpResponse<String> unknownType = add(sID, "\"name\":\"unknown\",\"cloudType\":\"NO_SUCH_CLOUD\"");
        assertEquals(400, unknownType.statusCode());
        assertTrue(unknownType.body().contains("Invalid Argument"), unknownType.body());
        HttpResponse<String> azure = add(sID, "\"name\":\"RL3 Azure\",\"cloudType\":\"AZURE_ARM\","
                + "\"azureAdLoginEndPoint\":\"https://login.rl3.invalid/\",\"azureEntryPoint\":\"https://management.rl3.invalid/\"");
        assertEquals(400, azure.statusCode());
        assertTrue(azure.body().contains("zureEndpoint") || azure.body().toLowerCase().contains("endpoint"), azure.body());
        assertEquals(403, add("not-a-session", "\"name\":\"x\",\"cloudType\":\"AZURE_ARM\"").statusCode());

        assertEquals(404, RunningManager.rest("GET", "cloudaccounts/aws/4242", sID, null).statusCode());
        assertEquals(404, RunningManager.rest("GET", "cloudaccounts/4242?sID=" + sID, null, null).statusCode());
        String listed = RunningManager.rest("GET", "cloudaccounts", sID, null).body();
        assertFalse(listed.contains("no type") || listed.contains("unknown") || listed.contains("RL3 Azure"), listed);
    }

    /** The account's cloud thread runs in this JVM, the program's. */
    private static boolean cloudThreadRuns(String cloudID) {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().matches("cloud thread \\d+/" + cloudID));
    }

    private static boolean awaitCloudThread(String cloudID, boolean running) throws Exception {
        for (int i = 0; i < 30 && cloudThreadRuns(cloudID) != running; i++) {
            Thread.sleep(1000);
        }
        return cloudThreadRuns(cloudID) == running;
    }

    @Test
    void aRealTimeAccountAddedOrChangedGetsOrLosesItsCloudThread() throws Exception {
        HttpServer vCloud = RunningManager.startVCloud("RL3");
        try {
            String sID = RunningManager.restSignIn();
            HttpResponse<String> added = add(sID, "\"cloudType\":\"VCLOUD_PRIVATE_CLOUD\",\"endpoint\":\"http://127.0.0.1:"
                    + vCloud.getAddress().getPort() + "\",\"userId\":\"admin@rl3\",\"userPassword\":\"secret\",\"realTimeSynchronization\":true");
            Matcher id = Pattern.compile("\"cloudAccountId\":(\\d+)").matcher(added.body());
            assertTrue(id.find(), added.body());
            String account = "cloudaccounts/" + id.group(1) + "?sID=" + sID;
            String listed = RunningManager.rest("GET", account, null, null).body();
            assertTrue(listed.contains("\"name\":\"RL3\""), listed);
            assertTrue(awaitCloudThread(id.group(1), true));

            assertEquals(200, RunningManager.rest("PUT", "cloudaccounts/" + id.group(1), null, "{\"updateCloudAccountRequest\":{\"sessionId\":\"" + sID
                    + "\",\"cloudAccountElement\":{\"name\":\"RL3 vCloud\"}}}").statusCode());
            String renamed = RunningManager.rest("GET", account, null, null).body();
            assertTrue(renamed.contains("\"name\":\"RL3 vCloud\"") && renamed.contains("\"realTimeSynchronization\":true"), renamed);

            assertEquals(200, RunningManager.rest("PUT", "cloudaccounts/" + id.group(1), null, "{\"updateCloudAccountRequest\":{\"sessionId\":\"" + sID
                    + "\",\"cloudAccountElement\":{\"realTimeSynchronization\":false}}}").statusCode());
            assertTrue(awaitCloudThread(id.group(1), false));
            assertEquals(200, RunningManager.rest("DELETE", account, null, null).statusCode());
        } finally {
            vCloud.stop(0);
        }
    }
}
