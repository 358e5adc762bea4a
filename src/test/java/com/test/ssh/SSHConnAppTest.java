package com.test.ssh;

import cn.hutool.core.io.FileUtil;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertTrue;

public class SSHConnAppTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * JUnit makes a new instance for each test method, so each test starts with an empty buffer.
     */
    public SSHConnAppTest() throws Exception {
        final PrintStream print = new PrintStream(out, true, "UTF-8");
        System.setOut(print);
        System.setErr(print);
    }

    private String run(String json) throws Exception {
        final SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, password, session) -> "pw".equals(password));
        server.setCommandFactory(new ProcessShellCommandFactory());
        server.start();
        // Spliced in for each HOST placeholder; the port is whatever the started server reports.
        final String host = "'ip':'127.0.0.1','port':" + server.getPort() + ",'username':'u','password':'pw'";
        SSHConnApp.main(new String[]{FileUtil.writeUtf8String(json.replace("HOST", host).replace('\'', '"'), FileUtil.createTempFile()).getPath()});
        return out.toString("UTF-8");
    }

    @Test
    public void noArgumentPrintsUsage() throws Exception {
        SSHConnApp.main(new String[0]);
        assertTrue(out.toString("UTF-8").contains("缺少配置文件参数!"));
    }

    @Test
    public void emptyListEnds() throws Exception {
        assertTrue(run("[]").contains("配置文件为空"));
    }

    @Test
    public void sequentialAndParallelEntriesOnOneUserRunAllCommands() throws Exception {
        final String printed = run("[{HOST,'cmd':['echo s1','echo s2'],'sleep':100},{HOST,'cmd':['echo p1','echo p2'],'sleep':500,'parallel':true}]");
        // (?s) lets the dot span lines, so the result of p2 must be printed before the completion
        // message.
        assertTrue(printed.contains("执行结果: s2") && printed.matches("(?s).*执行结果: p2.*程序执行完毕!.*"));
    }

    @Test
    public void errorOutputOfEveryCommandReachesSystemErr() throws Exception {
        // Passes only if the error text of the second failing command is printed, not just the
        // first.
        assertTrue(run("[{HOST,'cmd':['ls /nope1','ls /nope2'],'sleep':1}]").contains("'/nope2'"));
    }
}
