/*
 * Stores a package file with the SHA1 fingerprint of its imported bytes, then reads it back
 * unchanged and again after one bit has been flipped.
 */
package com.dranotix.manager.core.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dranotix.manager.core.general.CredentialManager;
import com.dranotix.manager.core.general.exceptions.AgentInstallerModifiedValidationException;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * A software package is served (AgentServlet, exports) only while its stored file still matches
 * the fingerprint recorded when it was imported.
 */
class AgentInstallerTest
{
    @Test
    void aStoredFileChangedSinceItsImportIsRefused()
        throws Exception
    {
        byte[] imported = "Agent-RedHat_EL8-20.0.0-1234.x86_64.zip".getBytes(StandardCharsets.UTF_8);
        AgentInstaller installer = new AgentInstaller();
        installer.setName("Agent-RedHat_EL8-20.0.0-1234.x86_64.zip");
        installer.setFingerprint(CredentialManager.getFingerprint(imported, "SHA1", true));

        // Clones are stored so that the later change does not alter imported, which is the
        // reference for the comparison.
        installer.setAgentFile(imported.clone());
        assertArrayEquals(imported, installer.getAgentFile(null));

        byte[] changed = imported.clone();
        // Flipping the lowest bit of the first byte is enough to break the fingerprint, and
        // reading the file is then refused.
        changed[0] ^= 1;
        installer.setAgentFile(changed);
        assertThrows(AgentInstallerModifiedValidationException.class, () -> installer.getAgentFile(null));
    }
}
