package com.dranotix.manager.webclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * The agent download servlet (/agent/*), without a session: an installer the manager does not hold
 * is not found, with the servlet's own caching headers.
 */
class AgentServletJobTest {

    @Test
    void unknownInstallerIsNotFound() throws Exception {
        for (String name : new String[] { "Agent-Core-RedHat_EL7-20.0.0-1234.x86_64.zip", "Unknown-1.0.zip" }) {
            HttpResponse<String> r = RunningManager.get(RunningManager.newClient(), "agent/" + name);
            assertEquals(404, r.statusCode(), name);
            assertEquals("public,max-age=604800", r.headers().firstValue("Cache-Control").orElse(""), name);
        }
    }
}
