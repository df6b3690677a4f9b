/*
 * Stand-in for the BPM product's com.dsc.nana.domain.SystemConfig: only the default sender.
 */
package com.dsc.nana.domain;

public class SystemConfig {
    private String defaultSender;

    public SystemConfig(String pDefaultSender) {
        defaultSender = pDefaultSender;
    }

    public String getDefaultSender() {
        return defaultSender;
    }
}
