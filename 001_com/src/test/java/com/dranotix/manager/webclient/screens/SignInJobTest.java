package com.dranotix.manager.webclient.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * S01: the first administrator signs in through the sign-in screen and reaches the dashboard.
 */
class SignInJobTest {

    @Test
    void firstAdministratorSignsInAndSeesTheDashboard() throws Exception {
        HttpClient client = RunningManager.signedIn();
        HttpResponse<String> dashboard = RunningManager.get(client, "Dashboard.screen");
        assertEquals(200, dashboard.statusCode());
        assertTrue(dashboard.uri().getPath().endsWith("Dashboard.screen"), dashboard.uri().toString());
    }
}
