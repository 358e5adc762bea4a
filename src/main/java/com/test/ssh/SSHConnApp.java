/*
 * Reads a JSON list of SSH host configs from the file named by the first argument and runs each
 * config's commands over its own SSH session. Configs marked parallel are handed to Hutool's
 * global thread pool first, and the rest then run one by one on the main thread while those tasks
 * proceed. If any parallel config exists, main shuts the pool down and waits for it before
 * printing completion. For each config, exec opens a session, runs the commands in order, prints
 * each output, pauses, and closes the session.
 */
package com.test.ssh;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.TypeReference;
import cn.hutool.core.thread.GlobalThreadPool;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.ssh.JschUtil;
import cn.hutool.json.JSONUtil;

import com.jcraft.jsch.Session;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class SSHConnApp {
    public static void main(String[] args) throws InterruptedException {
        if (args == null || args.length == 0) {
            System.out.println("缺少配置文件参数! eg. java -jar ssh-con.jar xxx/ssh.json");
            return;
        }

        final String sshConfigJson = FileUtil.readUtf8String(args[0]);
        final List<SSHConfig> configs = JSONUtil.toBean(sshConfigJson, new TypeReference<List<SSHConfig>>() {
        }, true);
        if (CollUtil.isEmpty(configs)) {
            System.out.println("配置文件为空, 程序执行完毕!");
            return;
        }

        // Parallel configs are submitted before the sequential loop starts, so both groups run at
        // the same time.
        final List<SSHConfig> parallel = configs.stream().filter(SSHConfig::isParallel).collect(Collectors.toList());
        if (CollUtil.isNotEmpty(parallel)) {
            for (final SSHConfig config : parallel) {
                ThreadUtil.execute(new Runnable() {
                    @Override
                    public void run() {
                        exec(config);
                    }
                });
            }
        }

        final List<SSHConfig> unParallel = configs.stream().filter(i -> !i.isParallel()).collect(Collectors.toList());
        if (CollUtil.isNotEmpty(unParallel)) {
            for (SSHConfig config : unParallel) {
                exec(config);
            }
        }
        if (CollUtil.isNotEmpty(parallel)) {
            // The pool is used only when parallel configs exist. Passing false lets running tasks
            // finish, and the Long.MAX_VALUE wait blocks until they do.
            GlobalThreadPool.shutdown(false);
            GlobalThreadPool.getExecutor().awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        }

        System.out.println("程序执行完毕!");

    }

    public static void exec(SSHConfig config) {
        long sleep = config.getSleep();
        // A missing or negative sleep, such as 0 or -5, becomes a one-second pause.
        if (sleep <= 0) {
            sleep = 1000;
        }

        final Session session = JschUtil.openSession(config.getIp(), config.getPort(), config.getUsername(), config.getPassword());
        final List<String> cmd = config.getCmd();
        try {
            for (String c : cmd) {
                // JSch closes the error stream with the channel: keep System.err open
                final String out = JschUtil.exec(session, c, StandardCharsets.UTF_8, new PrintStream(System.err) {
                    @Override
                    public void close() {
                        flush();
                    }
                });
                System.out.println(StrUtil.format("执行命令: {}, 执行结果: {}", c, out));
                // The pause also follows the last command.
                Thread.sleep(sleep);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            JschUtil.close(session);
        }
    }
}
