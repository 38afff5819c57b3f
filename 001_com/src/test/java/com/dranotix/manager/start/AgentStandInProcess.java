package com.dranotix.manager.start;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import com.dranotix.manager.core.ManagerGlobals;

/**
 * The agent stand-in (stubs/agent) as a process of its own on the manager's agent port, with its events file
 * (events.txt), state and output (out.txt) in a folder of the test's.
 */
public class AgentStandInProcess {

    private final Path dir;
    private Process process;

    public AgentStandInProcess(Path dir) {
        this.dir = dir;
    }

    /**
     * Starts it with the options given and waits until it listens.
     */
    public void start(String... options) throws Exception {
        int port = Integer.parseInt(ManagerGlobals.getProperty("agentPort"));
        List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), new File("../stubs/agent/AgentStandIn.java").getAbsolutePath(), "--port", String.valueOf(port),
                "--events", dir.resolve("events.txt").toString(), "--state", dir.resolve("state").toString()));
        command.addAll(Arrays.asList(options));
        process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("out.txt").toFile()))
                .start();
        await(() -> {
            try (Socket socket = new Socket("localhost", port)) {
                return "listening";
            } catch (java.io.IOException e) {
                return output();
            }
        }, "listening"::equals);
    }

    public void stop() throws Exception {
        process.destroy();
        process.waitFor();
    }

    /** What the stand-in printed. */
    public String output() throws Exception {
        return Files.readString(dir.resolve("out.txt"), StandardCharsets.UTF_8);
    }

    /**
     * Waits (up to 2 minutes) until the value is done, and returns it.
     */
    public static <T> T await(Callable<T> value, Predicate<T> done) throws Exception {
        T last = value.call();
        for (int i = 0; i < 240 && !done.test(last); i++) {
            Thread.sleep(500);
            last = value.call();
        }
        assertTrue(done.test(last), String.valueOf(last));
        return last;
    }
}
