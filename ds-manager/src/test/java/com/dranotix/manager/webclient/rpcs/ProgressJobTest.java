/*
 * Signs in, submits the directory wizard's first step so that it starts a background connection
 * job, and polls Progress.rpc with the guid that the reply returns. After
 * RunningManager.awaitProgress returns, the job's Progress element must show a non-zero sequence
 * and complete="true". An unknown guid must report sequence 0, an empty percent and complete
 * false.
 */
package com.dranotix.manager.webclient.rpcs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * Progress.rpc: a wizard's background job (the directory wizard's connection attempt) is polled
 * until complete; an unknown job reports nothing done.
 */
class ProgressJobTest {

    @Test
    void aWizardJobIsPolledUntilComplete() throws Exception {
        HttpClient client = RunningManager.signedIn();
        // The wizard's hidden fields carry its own state, and the visible fields are set over them
        // before the step is posted.
        Map<String, String> form = RunningManager.hiddenFields(RunningManager.get(client, "SSOWizard.screen").body());
        form.put("serverAddrexx", "127.0.0.1");
        form.put("serverPort", "1");
        form.put("accessMethod", "4");
        form.put("serverAcct", "cn=admin");
        form.put("serverPass", "x");
        form.put("command", "NEXTORFINISH");
        // The job's guid comes back as a hidden field of the next page, and it is the only handle
        // there is to poll the job with.
        String guid = RunningManager.hiddenFields(RunningManager.post(client, "SSOWizard.screen", form).body()).get("guid");
        assertTrue(guid != null && !guid.isEmpty());
        RunningManager.awaitProgress(client, guid);
        String done = RunningManager.get(client, "Progress.rpc?guid=" + guid).body();
        // The first sequence digit must be 1-9, so sequence 0 or a missing attribute fails the
        // check; (?s) lets .* cross the reply's line breaks.
        assertTrue(done.matches("(?s).*<Progress [^>]*sequence=\"[1-9]\\d*\"[^>]*complete=\"true\".*"), done);

        String unknown = RunningManager.get(client, "Progress.rpc?guid=no-such-job").body();
        assertTrue(unknown.contains("sequence=\"0\" percent=\"\" complete=\"false\""), unknown);
    }
}
