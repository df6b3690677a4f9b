/*
 * Stand-in for JBoss's naming client (org.jnp.interfaces.NamingContextFactory). The product's application
 * server is not rebuilt: this gives an in-memory naming context (tyrex) in which "SystemConfigManager" is
 * bound to the stand-in bean home.
 */
package org.jnp.interfaces;

import com.dsc.nana.services.SystemConfigManagerHome;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import tyrex.naming.MemoryContext;

public class NamingContextFactory implements InitialContextFactory {

    public Context getInitialContext(Hashtable pEnvironment) throws NamingException {
        // Each call makes a fresh context, and no naming server is contacted.
        Context tContext = new MemoryContext(pEnvironment);
        tContext.bind("SystemConfigManager", new SystemConfigManagerHome());
        return tContext;
    }
}
