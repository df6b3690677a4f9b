/*
 * Stand-in for the BPM product's SystemConfigManager bean home (the application server is not rebuilt).
 */
package com.dsc.nana.services;

public class SystemConfigManagerHome {

    public SystemConfigManager create() {
        return new SystemConfigManager();
    }
}
