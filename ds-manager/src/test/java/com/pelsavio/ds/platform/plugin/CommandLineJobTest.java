/*
 * Runs command-line entry points, each on files in a JUnit temporary directory. PluginBuilder.main
 * runs in this JVM with the updatemanifest or renamejar command and its file arguments. The log
 * inspection converter runs as a child JVM. It needs a rule stored beforehand through
 * RunningManager and a test.properties naming its database, and it is judged by its exit code and
 * by the text it writes to out.txt.
 */
package com.pelsavio.ds.platform.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dranotix.manager.start.RunningManager;
import com.pelsavio.ds.loginspection.test.CreateLogInspectionContentCommand;

/**
 * The command line entry points: the plug-in build tool (PluginBuilder: updatemanifest, renamejar)
 * and the log inspection content converter, which starts the core on the settings of a
 * test.properties file in its working directory and writes each rule's script and metadata.
 */
class CommandLineJobTest {

    /**
     * A fresh directory for each test, deleted by JUnit afterwards.
     */
    @TempDir
    Path dir;

    @Test
    void updatemanifestTakesTheVersionsFromThePluginAnnotation() throws Throwable {
        File in = dir.resolve("in.mf").toFile();
        File out = dir.resolve("out.mf").toFile();
        // The input has no version lines, so both versions asserted below must be added by
        // updatemanifest.
        Files.writeString(in.toPath(), "PluginID: com.pelsavio.ds.network\nPluginClassName: NetworkPlugin\n");
        PluginBuilder.main(new String[] { "updatemanifest", in.getPath(), out.getPath() });
        String written = Files.readString(out.toPath());
        // On failure the message shows the whole written manifest.
        assertTrue(written.contains("PluginVersion: 20.0.12") && written.contains("MinimumVersion: 20.0.198"), written);
    }

    @Test
    void renamejarNamesTheJarByIdAndVersionAndReplacesTheOldOneInTheLibFolder() throws Throwable {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("PluginID", "com.example.demo");
        manifest.getMainAttributes().putValue("PluginVersion", "1.2");
        File jar = dir.resolve("build.jar").toFile();
        // The jar holds only the manifest; PluginID and PluginVersion are all renamejar is given
        // to work with.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
            out.flush();
        }
        File lib = dir.resolve("lib").toFile();
        lib.mkdirs();
        File old = new File(lib, "plugin-com.example.demo-1.0.jar");
        Files.write(old.toPath(), new byte[] { 1 });

        PluginBuilder.main(new String[] { "renamejar", jar.getPath(), lib.getPath() });
        // The new name is plugin-, the PluginID, a dash and the PluginVersion, plus .jar: here
        // plugin-com.example.demo-1.2.jar. It must exist both next to the input and in lib, and
        // the 1.0 jar must be gone from lib.
        assertTrue(dir.resolve("plugin-com.example.demo-1.2.jar").toFile().isFile());
        assertTrue(new File(lib, "plugin-com.example.demo-1.2.jar").isFile());
        assertFalse(old.exists());
    }

    @Test
    void theLogInspectionConverterWritesTheScriptOfEachRule() throws Exception {
        // Called before the database insert; its result is not used.
        RunningManager.baseUrl();
        // One group holding rule 100777 at level 5; the XML is Base64-encoded into the rulexml
        // parameter.
        String rule = "<group name=\"cl,\"><rule id=\"100777\" level=\"5\"><match>failed password</match>"
                + "<description>command line rule</description></rule></group>";
        // Stored under identifier 9100777, the number the output line is checked for; the other
        // columns get empty, false or 0 values.
        RunningManager.updateDatabase("INSERT INTO loginspectionrules (tbuid, identifier, version, name, description, type, rulexml, filexml, gdl,"
                + " alertbydefault, confidential, source, minimumagentversion, minimummanagerversion, requiresconfiguration, requirestbuids, tags,"
                + " flags, useredited, alert, alertminseverity, scoped, dependedon, recommendationsmode, ruleidcache)"
                + " VALUES ('', '9100777', '', 'command line rule', '', 1, ?, '', '', false, false, '', '', '', false, '', '', '', false, false, 0,"
                + " false, false, 0, '')", Base64.getEncoder().encodeToString(rule.getBytes(StandardCharsets.UTF_8)));
        // The child reads this file from its working directory. The database name ends with the
        // DS_TEST_SUFFIX environment variable, or with nothing when it is unset.
        Files.writeString(dir.resolve("test.properties"),
                "database.name=ds_test_jobs" + System.getenv().getOrDefault("DS_TEST_SUFFIX", "") + "\n");

        // Uses this JVM's java binary and class path, with the working and temporary directories
        // both set to dir so out.txt and test.properties resolve there. Output and errors are
        // merged into run.log.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Xmx512m", "-cp",
                System.getProperty("java.class.path"), "-Djava.io.tmpdir=" + dir, CreateLogInspectionContentCommand.class.getName(), "out.txt")
                        .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("run.log").toFile()).start();
        // waitFor returns false if the child is still running after 240 seconds.
        assertTrue(p.waitFor(240, TimeUnit.SECONDS), "the converter did not end");
        // The log is the failure message when the exit code is not 0.
        assertEquals(0, p.exitValue(), Files.readString(dir.resolve("run.log")));
        String out = Files.readString(dir.resolve("out.txt"));
        assertTrue(out.contains("9100777 - command line rule"), out);
        // The rule's level becomes a template: metadata value l100777 equal to "-1" gives the
        // stored level 5, and any other value is used instead.
        assertTrue(out.contains("level=\"<%= metadata.l100777.equals(\"-1\") ? \"5\" : metadata.l100777 %>\""), out);
        // The metadata default is -1, so by default the rule keeps level 5.
        assertTrue(out.contains("l100777=-1"), out);
    }
}
