/*
 * Starts the module as a separate Java process inside the "rfumodule" network namespace through
 * `ip netns exec`, on this JVM's classpath plus target/test-classes, with a state directory and
 * extra flags. A daemon thread copies every output line, stderr included, into a shared list that
 * await polls. The constructor returns only once a line starting with READY appears. close
 * destroys the process and waits for it to end, so tests use it in try-with-resources.
 */
package com.example.mircius.fingerprintauth;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the Windows-module stand-in (stubs/host/module) in the project's network namespace, at
 * 10.77.0.2, and collects the lines it prints.
 */
public class ModuleHost implements AutoCloseable {
    public static final String IP = "10.77.0.2";
    public final File dir;
    /**
     * A copy-on-write list lets await iterate while the reader thread appends, without a
     * ConcurrentModificationException.
     */
    public final List<String> lines = new CopyOnWriteArrayList<>();
    private final Process process;

    public static ModuleHost start(String... args) throws Exception {
        // For tests that need no state seeded beforehand, a fresh temporary directory serves as
        // the module's directory.
        return new ModuleHost(Files.createTempDirectory("module").toFile(), args);
    }

    public ModuleHost(File dir, String... args) throws Exception {
        this.dir = dir;
        List<String> command = new ArrayList<>(Arrays.asList("ip", "netns", "exec", "rfumodule", "java", "-cp",
                System.getProperty("java.class.path") + File.pathSeparator + new File("target/test-classes").getAbsolutePath(),
                "module.WindowsModule", "--dir", dir.getPath()));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout puts the module's errors into lines, and so into await's
        // failure message.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; )
                    lines.add(line);
            } catch (Exception ignored) {
            }
        });
        // As a daemon, the reader thread cannot keep the test JVM alive after the module ends.
        reader.setDaemon(true);
        reader.start();
        await("READY");
    }

    /** Waits up to 20 s for a printed line starting with prefix. */
    public String await(String prefix) throws InterruptedException {
        // Each round rescans all lines from the start, so a line matched once is returned again by
        // a later call with the same prefix.
        for (int i = 0; i < 400; i++) {
            for (String line : lines)
                if (line.startsWith(prefix))
                    return line;
            Thread.sleep(50);
        }
        fail("the module never printed " + prefix + "; it printed " + lines);
        // Unreachable, because fail throws; it is there only to satisfy the compiler.
        return null;
    }

    /** The module's certificate, as the app keeps it once the user confirmed it. */
    public String certificate() throws Exception {
        // Reads the key store module.p12 from the module's directory and PEM-encodes the
        // certificate stored under the alias "module".
        return module.WindowsModule.pem(module.WindowsModule.loadOrCreateKey(new File(dir, "module.p12")).getCertificate("module"));
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor();
    }
}
