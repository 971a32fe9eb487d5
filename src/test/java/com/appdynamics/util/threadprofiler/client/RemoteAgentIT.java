/*
 * Runs the packaged jar as a console client in child JVMs against one target JVM shared by the
 * whole class, covering VM choice, attach, the command console and argument checks as a user sees
 * them. The target is ProfiledApp sleeping for ten minutes with a unique marker argument, found by
 * pid or by that marker. Its output goes to a file, so a native library's print can be checked.
 * Each Client gathers the child's merged output on a reader thread and takes typed lines on its
 * standard input.
 */
package com.appdynamics.util.threadprofiler.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.appdynamics.util.threadprofiler.ProfiledApp;
import com.appdynamics.util.threadprofiler.TestSupport;
import com.sun.tools.attach.VirtualMachine;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The console client as users run it, against a running JVM. */
public class RemoteAgentIT
{
    /**
     * nanoTime makes the marker unique per run, so grep matches this target and no other JVM that
     * may be running.
     */
    private static final String MARKER = "ProfiledTarget" + System.nanoTime();

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static Process target;
    private static String pid;
    private static File targetOut;
    private static File props;
    private static File logs;
    private static int port;

    @BeforeClass
    public static void startTarget() throws Exception
    {
        port = TestSupport.freePort();
        logs = tmp.newFolder("logs");
        props = TestSupport.writeProps(tmp.newFile("tp.properties"), false, port, logs);
        targetOut = tmp.newFile("target.out");
        // Zero ms of spinning and 600000 ms of sleep keep the target idle for ten minutes while
        // carrying the marker on its command line.
        target = TestSupport.java("-cp", TestSupport.TEST_CLASSES, ProfiledApp.class.getName(), "0", "600000", MARKER)
            .directory(tmp.getRoot()).redirectOutput(targetOut).redirectErrorStream(true).start();
        pid = String.valueOf(target.pid());
        // Waits until the attach API lists the target; a client started earlier could not find it.
        assertTrue(TestSupport.waitFor(() -> VirtualMachine.list().stream().anyMatch(vm -> vm.id().equals(pid)), 30000));
    }

    @AfterClass
    public static void stopTarget()
    {
        // Without this the target would keep sleeping for up to ten minutes after the tests.
        target.destroy();
    }

    /** java -jar javaagent.jar ARGS, its standard input typed to and its output collected. */
    private static class Client
    {
        final Process process;
        /**
         * A StringBuffer, because the reader thread appends while the test thread searches.
         */
        final StringBuffer output = new StringBuffer();
        final Writer input;

        Client(String... args) throws IOException
        {
            List<String> command = new ArrayList<String>(Arrays.asList("-jar", TestSupport.AGENT_JAR.getPath()));
            command.addAll(Arrays.asList(args));
            process = TestSupport.java(command.toArray(new String[0])).redirectErrorStream(true).start();
            input = new OutputStreamWriter(process.getOutputStream());
            Thread reader = new Thread(() -> {
                try (Reader in = new InputStreamReader(process.getInputStream()))
                {
                    int c;
                    // Reading one char at a time lets a prompt without a newline, such as "> ",
                    // show up at once.
                    while ((c = in.read()) != -1)
                        output.append((char) c);
                } catch (IOException e)
                {
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        void await(String text) throws InterruptedException
        {
            assertTrue("no [" + text + "] in:\n" + output, TestSupport.waitFor(() -> output.indexOf(text) >= 0, 60000));
        }

        void type(String lines) throws IOException
        {
            input.write(lines + "\n");
            input.flush();
        }

        /** Waits for the console, then for the agent it loaded. */
        void awaitConsole() throws InterruptedException
        {
            // The prompt only shows the console started; the agent answering on its port shows the
            // attach loaded it with this config.
            await("> ");
            assertTrue(TestSupport.awaitAgent(port));
        }

        int exitValue() throws InterruptedException
        {
            assertTrue(process.waitFor(60, TimeUnit.SECONDS));
            return process.exitValue();
        }
    }

    @Test
    public void invalidIdIsRefusedAndTheUserAskedAgain() throws Exception
    {
        // id=999999 is expected to name no running JVM, so the client rejects it and then asks for
        // an id on its input.
        Client client = new Client("id=999999", "config=" + props);
        client.await("Enter VM Id to attach to:");
        assertTrue(client.output.indexOf("Invalid VM Id") >= 0);
        client.type(pid);
        client.awaitConsole();
        client.type("exit");

        assertEquals(0, client.exitValue());
        String out = client.output.toString();
        // The listing shows the target's pid, main class and Java version, and leaves out the
        // client's own JVM.
        assertTrue(out.contains(" PID: [" + pid + "]\n   Display Name: " + ProfiledApp.class.getName()));
        assertTrue(out.contains("   Version: " + System.getProperty("java.version")));
        assertFalse(out.contains(" PID: [" + client.process.pid() + "]"));
        assertTrue(out.contains("Attaching to vmid:" + pid));
        assertTrue(out.contains("Commands to communicate with the remote agent:"));
    }

    @Test
    public void consoleSessionByGrepThroughExit() throws Exception
    {
        // grep on the marker picks the target without asking for an id.
        Client client = new Client("grep=" + MARKER, "config=" + props);
        client.awaitConsole();
        assertTrue(client.output.indexOf("Attaching to vmid:" + pid + " - [") >= 0);

        // help goes first and must not come back as an unknown command, which is checked at the
        // end.
        client.type("help\nconfig");
        client.await("enabled      [false]");
        client.type("start");
        assertTrue(TestSupport.waitFor(() -> TestSupport.activityDirs(logs).length == 1, 15000));
        File relocated = new File(tmp.getRoot(), "relocated");
        client.type("set logdir " + relocated);
        assertTrue(TestSupport.waitFor(() -> TestSupport.activityDirs(relocated).length == 1, 15000));
        // Two errors from one input: add with too few words gets the syntax message, and an
        // unknown word gets its own.
        client.type("add foo\nbogus");
        client.await("Invalid syntax for command. try help.");
        client.await("Unknown command [bogus]");
        // The target is shared by every test in the class, so this session detaches its agent
        // before leaving.
        client.type("detach");
        client.await("Agent is shutdown: ");
        client.type("exit");

        assertEquals(0, client.exitValue());
        assertFalse(client.output.indexOf("Unknown command [help]") >= 0);
    }

    @Test
    public void agentlibLoadsTheNativeLibraryAndReturns() throws Exception
    {
        File source = tmp.newFile("mark.c");
        // A minimal native agent whose Agent_OnAttach prints the marker to the target's output and
        // returns 0; building it needs gcc on the path.
        Files.writeString(source.toPath(), "#include <stdio.h>\n"
            + "int Agent_OnAttach(void *vm, char *options, void *reserved)\n"
            + "{ puts(\"native mark " + MARKER + "\"); fflush(stdout); return 0; }\n");
        File lib = new File(tmp.getRoot(), "libmark.so");
        Process gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", lib.getPath(), source.getPath()).inheritIO().start();
        assertEquals(0, gcc.waitFor());

        // With id, config and agentlib all given, the client loads the library and exits on its
        // own, so nothing is typed.
        Client client = new Client("id=" + pid, "config=" + props, "agentlib=" + lib);

        assertEquals(client.output.toString(), 0, client.exitValue());
        // The print lands in target.out because the target's output was redirected there.
        assertTrue(Files.readString(targetOut.toPath()).contains("native mark " + MARKER));
    }

    @Test
    public void endOfInputWhileChoosingEndsTheClient() throws Exception
    {
        Client client = new Client("config=" + props);
        // Closing input while the client waits for a VM choice must end it with status 1 instead
        // of leaving it waiting.
        client.input.close();

        assertEquals(1, client.exitValue());
    }

    @Test
    public void missingFilesPrintOneErrorEachAndExitWithStatusOne() throws Exception
    {
        File missing = new File(tmp.getRoot(), "missing");
        // All three paths are missing, and each must get its own error line before status 1, so
        // checking does not stop at the first.
        Client client = new Client("config=" + missing, "agentjar=" + missing + ".jar", "agentlib=" + missing + ".so");

        assertEquals(1, client.exitValue());
        String out = client.output.toString();
        assertTrue(out.contains("ERROR:config [" + missing + "] is not a valid file\n"));
        assertTrue(out.contains("ERROR:agentjar [" + missing + ".jar] is not a valid file\n"));
        assertTrue(out.contains("ERROR:agentlib [" + missing + ".so] is not a valid file\n"));
    }
}
