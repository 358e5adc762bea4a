/*
 * One SSH connection entry with address, login, commands to run, a sleep value and a parallel
 * flag.
 */
package com.test.ssh;

import lombok.Data;

import java.util.List;

@Data
public class SSHConfig {
    private String ip;
    private int port;
    private String username;
    private String password;
    private List<String> cmd;
    private long sleep;
    private boolean parallel;
}
