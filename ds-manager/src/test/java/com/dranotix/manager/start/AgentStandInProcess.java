package com.dranotix.manager.start;

import java.io.File;
import java.net.Socket;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.stream.Stream;

import com.dranotix.manager.core.ManagerGlobals;

/**
 * The agent stand-in (stubs/agent) as a process of its own on the started program's agent port,
 * with its events file (events.txt), state and output in a folder of its own.
 */
public final class AgentStandInProcess implements AutoCloseable {

    private final Path dir;
    private Process process;

    public AgentStandInProcess() throws Exception {
        RunningManager.baseUrl();
        dir = Files.createTempDirectory("agent-stand-in");
    }

    public Path dir() {
        return dir;
    }

    /**
     * Starts it with the options given besides its port, events file and state, and waits until it
     * listens.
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

    /**
     * Adds a computer of the host name (an address of this machine) through the new-computer wizard
     * and activates the stand-in as its agent (Computers > Actions > Activate); the computer's ID,
     * once the stand-in has its first configuration.
     */
    public int activate(HttpClient client, String hostname) throws Exception {
        RunningManager.addComputer(client, hostname);
        int hostID = RunningManager.rowID(RunningManager.get(client, "Hosts.screen").body(), hostname);
        RunningManager.submit(client, "Hosts.screen", Map.of("command", "ACTIVATEAGENTS", "cmdArguments", String.valueOf(hostID)));
        await(this::output, o -> o.contains("SetSecurityConfiguration"));
        return hostID;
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

    /** Asks for the value every half second (for up to two minutes) until it is done; the last value. */
    public static <T> T await(Callable<T> value, Predicate<T> done) throws Exception {
        T last = value.call();
        for (int i = 0; i < 240 && !done.test(last); i++) {
            Thread.sleep(500);
            last = value.call();
        }
        if (!done.test(last)) {
            throw new AssertionError(String.valueOf(last));
        }
        return last;
    }
}
