package com.dranotix.commoncore.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a program and collects its exit value and output.
 */
public class ExecUtilities {

    public static class ExecResult {
        private final int exitValue;
        private final String in;
        private final String err;

        ExecResult(int exitValue, String in, String err) {
            this.exitValue = exitValue;
            this.in = in;
            this.err = err;
        }

        public int getExitValue() {
            return exitValue;
        }

        /**
         * @return what the program wrote to its standard output
         */
        public String getIn() {
            return in;
        }

        /**
         * @return what the program wrote to its standard error
         */
        public String getErr() {
            return err;
        }
    }

    private ExecUtilities() {
    }

    /**
     * @param command the program and its arguments, separated by spaces
     * @param directory where it runs, or null for the current directory
     */
    public static ExecResult exec(String command, File directory) throws IOException, InterruptedException {
        List<String> args = new ArrayList<>();
        for (String part : command.trim().split("\\s+")) {
            args.add(part);
        }
        ProcessBuilder pb = new ProcessBuilder(args);
        if (directory != null) {
            pb.directory(directory);
        }
        Process process = pb.start();
        process.getOutputStream().close();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        Thread errReader = new Thread(() -> copy(process.getErrorStream(), err), "exec-stderr");
        errReader.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(process.getInputStream(), out);
        int exit = process.waitFor();
        errReader.join();
        Charset cs = Charset.defaultCharset();
        return new ExecResult(exit, new String(out.toByteArray(), cs), new String(err.toByteArray(), cs));
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) {
        byte[] buf = new byte[4096];
        try (InputStream i = in) {
            int n;
            while ((n = i.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            // the process ended; what was read is kept
        }
    }
}
