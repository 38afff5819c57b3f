/*
 * Calls the inventory parser on hand-built XML byte arrays and checks the date helper with two
 * string formats. A valid inventory yields its Software elements in document order, and both
 * refusals are expected as exceptions.
 */
package com.dranotix.manager.core.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * The software inventory the download location publishes: its packages are read, and a file that
 * is no inventory (or brings a document type, which could read local files) is refused.
 */
class ProcessSoftwareUpdateInventoryCommandTest {

    @Test
    void inventoryListsItsPackages() throws Exception {
        // The second Software element carries only a file name, and it still counts as a package.
        String xml = "<Inventory><Software fileName=\"Agent-RedHat_EL7-20.0.0-1.x86_64.zip\" version=\"20.0.0.1\" agentType=\"6\" "
                + "releaseDate=\"2024-01-31\" signed=\"true\"/><Software fileName=\"Help-20.0.0-2.zip\"/></Inventory>";
        List<Element> software = ProcessSoftwareUpdateInventoryCommand.parseInventory(xml.getBytes(StandardCharsets.UTF_8));
        assertEquals(2, software.size());
        assertEquals("20.0.0.1", software.get(0).getAttribute("version"));
        // A year-month-day string parses to the expected millisecond value; another layout gives
        // null instead of an exception.
        assertEquals(1706659200000L, ProcessSoftwareUpdateInventoryCommand.date("2024-01-31").getTime());
        assertNull(ProcessSoftwareUpdateInventoryCommand.date("31/01/2024"));
    }

    @Test
    void otherFilesAreRefused() {
        // A root element other than Inventory is refused.
        assertThrows(Exception.class, () -> ProcessSoftwareUpdateInventoryCommand.parseInventory(
                "<Packages/>".getBytes(StandardCharsets.UTF_8)));
        // A document type with an external entity is refused when parsing, not expanded into the
        // content.
        assertThrows(Exception.class, () -> ProcessSoftwareUpdateInventoryCommand.parseInventory(
                "<!DOCTYPE Inventory [<!ENTITY x SYSTEM \"file:///etc/hostname\">]><Inventory>&x;</Inventory>".getBytes(StandardCharsets.UTF_8)));
    }
}
