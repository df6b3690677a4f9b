/*
 * Looks up a remote system-configuration session bean through JNDI, creates it from its home
 * interface and prints the configured default sender. The steps run in a fixed order: naming
 * properties, context, lookup by name, narrow to the home type, create, then the call. Any failure
 * along the way is printed to standard error and ends the run.
 */
package archive;

import com.dsc.nana.domain.SystemConfig;
import com.dsc.nana.services.SystemConfigManager;
import com.dsc.nana.services.SystemConfigManagerHome;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

public class CallJndiService {
    public static void main(String args[]) {
        SystemConfigManager tSystemConfigManager = null;
        try {
        	//Step One: Set properties
        	Properties tProperties = new Properties();
            // Points the naming context at a provider on localhost port 1099; the lookup fails
            // unless a naming server listens there.
            tProperties.put(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
            tProperties.put(Context.PROVIDER_URL, "localhost:1099");
            tProperties.put("java.naming.factory.url.pkgs","org.jboss.naming:org.jnp.interfaces");
            //Step Two: create jndi context
            Context tContext = new InitialContext(tProperties);
            //Step Three: use lookUp Method,and Select Bean's JNDI name
            Object tRemoteObject = tContext.lookup("SystemConfigManager");

            //Step Four: narrow
            SystemConfigManagerHome tEJBHome = (SystemConfigManagerHome)
                                                PortableRemoteObject.narrow(
                                                tRemoteObject,
                                                SystemConfigManagerHome.class);
            //Step Five: create remote interface
            tSystemConfigManager = tEJBHome.create();
            SystemConfig tSystemConfig=tSystemConfigManager.getSystemConfigDTO();
            System.out.println("DefaultSender:"+tSystemConfig.getDefaultSender());
            
        } catch (Exception e) {
            System.err.println("Error: " + e.toString());
        }
    }
}
