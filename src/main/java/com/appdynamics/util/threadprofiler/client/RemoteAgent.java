/*
 * A command-line tool that lists local JVMs, attaches to one with the Attach API, and loads either
 * a native agent library or an agent jar into it. The constructor records this process's own pid
 * and parses name=value arguments. run then validates the options and repeats selectJVM until a
 * listed pid is chosen, then calls attach. Only the jar path opens the interactive console, which
 * reads stdin lines and sends each to the agent's HTTP port taken from the config file. This
 * process's own pid is skipped when listing, grepping and validating.
 */
package com.appdynamics.util.threadprofiler.client;

import com.appdynamics.util.threadprofiler.Config;
import com.sun.tools.attach.AttachNotSupportedException;
import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class RemoteAgent implements IRemoteAgent
{
    public static void main(String[] args) throws Exception
    {
        new RemoteAgent(args).run();
    }

    /**
     * These three are set from the command line; vmId may also come from grep or from the prompt.
     */
    String vmId = null;
    String agentJar = null;
    String propsFile = null;
    private String grep;
    private String vmDesc;
    private String agentLib;
    private String currentVmId;
    private VirtualMachine loadedVM;
    /**
     * One buffered stdin reader serves both the pid prompt and the console loop, so they read the
     * same stream.
     */
    private final BufferedReader input = new BufferedReader(new InputStreamReader(System.in));

    public RemoteAgent(String[] args) throws IOException
    {
        // The runtime name has the form "pid@host"; the part before "@" is compared with
        // descriptor ids to leave this process out.
        this.currentVmId = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        parseCmdline(args);
    }

    public void run() throws Exception
    {
        // If any option is wrong, every message is printed and the process exits with status 1
        // before any JVM is listed.
        List<String> errors = validateOptions();
        if (errors.size() > 0)
        {
            for (String err : errors)
            {
                System.out.println("ERROR:" + err);
            }
            System.exit(1);
        }

        // A command-line id that names no listed JVM is cleared, so the next pass greps or prompts
        // instead.
        do
        {
            selectJVM();
            if ((vmId != null) && !validateVMId(vmId))
            {
                System.out.println("\n%%%%%%% Invalid VM Id %%%%%%%%\n");
                vmId = null;
            }
        } while (null == vmId);
        System.out.println("Attaching to vmid:" + vmId + " - [" + vmDesc + "]");

        attach();
    }

    public boolean validateVMId(String id)
    {
        // Returns true only when id names a listed JVM; this process's own pid is rejected even if
        // typed.
        List<VirtualMachineDescriptor> list = VirtualMachine.list();
        for (VirtualMachineDescriptor desc : list)
        {
            if (desc.id().equals(currentVmId))
                continue;
            if (desc.id().equals(id))
                return true;
        }
        return false;
    }

    public void selectJVM() throws IOException
    {
        List<VirtualMachineDescriptor> list = VirtualMachine.list();
        System.out.println("Virtual Machine List:");
        {
            // Each JVM is attached briefly to read its Java version and vendor; one that refuses
            // dynamic attach is still listed, with a hint.
            for (VirtualMachineDescriptor desc : list)
            {
                if (desc.id().equals(currentVmId))
                    continue;

                try
                {
                    printVM(desc);
                } catch (AttachNotSupportedException e)
                {
                    System.out.println("  PID: [" + desc.id() + "] - Cannot attach dynamically, use command line -javaagent argument.");
                }
            }

            // grep selects the first listed JVM whose display name or id contains the substring,
            // for example grep=Tomcat. It applies only while no id is set.
            if (vmId == null && grep != null)
            {
                for (VirtualMachineDescriptor desc : list)
                {
                    if (desc.id().equals(currentVmId))
                        continue;
                    if ((desc.displayName().contains(grep)) || (desc.id().contains(grep)))
                    {
                        vmId = desc.id();
                        vmDesc = desc.displayName();
                        break;
                    }
                }
            }

            if (vmId == null)
            {
                System.out.print("\nEnter VM Id to attach to: ");
                vmId = readUserInput("");
            }
        }
    }

    private void printVM(VirtualMachineDescriptor desc) throws IOException, AttachNotSupportedException
    {
        // Attaches only to read the system properties and detaches at once.
        VirtualMachine vm = VirtualMachine.attach(desc);
        Properties props = vm.getSystemProperties();
        vm.detach();

        System.out.println(" PID: [" + desc.id() + "]");
        System.out.println("   Display Name: " + desc.displayName());
        System.out.println("   Version: " + props.getProperty("java.version"));
        System.out.println("   Vendor: " + props.getProperty("java.vendor"));
    }

    private String readUserInput(String prompt)
    {
        String line = null;
        try
        {
            System.out.print(prompt + " ");
            line = input.readLine();
        } catch (IOException ioe)
        {
            // Failing to read the console, or reaching its end, ends the process with status 1.
            System.exit(1);
        }
        if (line == null)
            System.exit(1);
        return line;
    }

    private List<String> validateOptions()
    {
        List<String> errors = new LinkedList<String>();

        if (agentJar == null && agentLib == null)
            errors.add("agentjar= or agentlib= is a required parameter");
        else
        {
            // Each path that is set must name an existing file; the preset default agent jar is
            // checked too unless it was overridden.
            if (agentLib != null && !new File(agentLib).exists())
                errors.add("agentlib [" + agentLib + "] is not a valid file");
            if (agentJar != null && !new File(agentJar).exists())
                errors.add("agentjar [" + agentJar + "] is not a valid file");
        }

        if (propsFile == null)
            errors.add("config= is a required parameter");
        else if (!new File(propsFile).exists())
            errors.add("config [" + propsFile + "] is not a valid file");

        return errors;
    }

    private void parseCmdline(String[] args)
    {
        // The defaults point into the agent install directory, so agentjar= and config= only
        // override them.
        agentJar = Config.getAgentInstallDirectory() + File.separator + Config.AGENT_ENTRY_POINT_JAR;
        propsFile = Config.getAgentInstallDirectory() + File.separator + Config.AGENT_CONFIG_FILENAME;

        for (String arg : args)
        {
            // The limit of 2 keeps later "=" signs in the value: "config=a=b" gives name config
            // and value "a=b". An argument without "=" is dropped with no message.
            String[] nameValue = arg.split("=", 2);
            String name = "";
            String value = "";
            if (nameValue.length == 2)
            {
                name = nameValue[0].trim();
                value = nameValue[1].trim();
                analyzeParam(name, value);
            }
        }
    }

    private void analyzeParam(String name, String value)
    {
        // Names match case-sensitively, and a repeated name overwrites the earlier value.
        if (name.equals("agentjar"))
            agentJar = value;
        else if (name.equals("agentlib"))
            agentLib = value;
        else if (name.equals("config"))
            propsFile = value;
        else if (name.equals("id"))
            vmId = value;
        else if (name.equals("grep"))
            grep = value;
        else
        {
            System.out.println("ignoring param [" + name + "] = [" + value + "]");
        }
    }

    public void attach() throws Exception
    {
        // agentlib wins over agentjar: when both are set, only the native library is loaded and no
        // console starts.
        loadedVM = VirtualMachine.attach(vmId);
        if (null != agentLib)
        {
            System.out.println("Attaching lib [" + agentLib + "]");
            loadedVM.loadAgentPath(new File(agentLib).getAbsolutePath());
        }
        else if (null != agentJar)
        {

            System.out.println("Attaching Agent Jar [" + agentJar + "]");
            // The config is read here only to learn serverPort; the same file path is passed to
            // the agent as its option string.
            Config config = Config.readProps(propsFile);
            loadedVM.loadAgent(agentJar, propsFile);

            startCommunicating(config.serverPort);
            System.out.println("Attached. Try [help] for command list");
        }
    }

    private void startCommunicating(int serverPort)
    {
        // Help prints the local command list and contacts nothing.
        UserCommand.Help.run(new RequestObj("help", serverPort));
        while (true)
        {
            // The loop has no break; it ends only through System.exit, from the exit command or at
            // end of input.
            String line = readUserInput("> ");
            RequestObj req = new RequestObj(line, serverPort);
            // The context lets Exit call detach() on this object.
            req.setContext(this);

            boolean success = false;
            // Commands are tried in enum order; the first match ends the scan.
            for (UserCommand command : UserCommand.values())
            {
                // run returns false when the line does not match, so the scan goes on. "config"
                // matches Config exactly, while "configx" matches no command.
                success = command.run(req);
                if (!success)
                    continue;
                // Help stores no response, so nothing more is printed for it.
                if (req.getResponse() != null)
                {
                    if (req.getResponse().hasError())
                    {
                        String message = req.getResponse().getError().getMessage();
                        // A 400 from the agent is recognised only by the status code appearing in
                        // the exception message, as in "response code: 400 for URL".
                        if (message.contains(": 400 "))
                        {
                            System.out.println("Invalid syntax for command. try help.");
                        } else
                        {
                            System.out.println("ERROR: " + message);
                        }
                    } else
                    {
                        System.out.println(req.getResponse().getData());
                    }
                }
                break;
            }
            if (!success)
                System.out.println("Unknown command [" + line + "]");
        }
    }

    /**
     * A second call only prints "Already detached." If detach throws, the stack trace is printed
     * and the handle is still cleared.
     */
    public void detach()
    {
        if (loadedVM == null)
        {
            System.out.println("Already detached.");
            return;
        }
        try
        {
            System.out.println("Detaching now.");
            loadedVM.detach();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        loadedVM = null;
    }
}
