/*
 * Stand-in for the BPM product's SystemConfigManager bean (the application server is not rebuilt).
 * The default sender is the run's setting -Darchive.defaultSender.
 */
package com.dsc.nana.services;

import com.dsc.nana.domain.SystemConfig;

public class SystemConfigManager {

    public SystemConfig getSystemConfigDTO() {
        return new SystemConfig(System.getProperty("archive.defaultSender"));
    }
}
