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
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.stream.Stream;

import com.dranotix.manager.core.ManagerGlobals;

/**
 * The agent stand-in (stubs/agent) started as a process of its own on the manager's agent port,
 * for the job tests of agent jobs; its events file (events.txt), state (state) and what it prints
 * (out.txt) are kept in a folder of the test's.
 */
public final class AgentStandInProcess implements AutoCloseable {

    private final Path dir;
    private Process process;

    public AgentStandInProcess(Path dir) {
        this.dir = dir;
    }

    /**
     * Starts it (and the program, when not yet started) with the options given besides port, events
     * and state, and waits until it listens.
     */
    public void start(String... options) throws Exception {
        RunningManager.baseUrl();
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

    /** Stops it and deletes its folder. */
    @Override
    public void close() throws Exception {
        stop();
        try (Stream<Path> files = Files.walk(dir)) {
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    /** What it printed. */
    public String output() throws Exception {
        return Files.readString(dir.resolve("out.txt"), StandardCharsets.UTF_8);
    }

    /**
     * The value once done with it, polled every half second for up to two minutes.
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
