// Stand-in for WebLogic's t3 JMX client: JMXConnectorFactory loads it for protocol t3 from the
// provider package weblogic.management.remote, and it hands on to the JDK's RMI connector.
package weblogic.management.remote.t3;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

public class ClientProvider implements JMXConnectorProvider {

    private static final String JNDI = "/jndi/";

    /**
     * Turns service:jmx:t3://host:port/jndi/NAME into service:jmx:rmi:///jndi/rmi://host:port/NAME,
     * with the JNDI user and password as the connector's credentials.
     */
    public JMXConnector newJMXConnector(JMXServiceURL url, Map<String, ?> environment) throws IOException {
        JMXServiceURL rmiUrl = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + url.getHost() + ":" + url.getPort() + "/"
                + url.getURLPath().substring(JNDI.length()));
        Map<String, Object> env = new HashMap<String, Object>(environment);
        env.put(JMXConnector.CREDENTIALS,
                new String[] { (String) environment.get(Context.SECURITY_PRINCIPAL), (String) environment.get(Context.SECURITY_CREDENTIALS) });
        return JMXConnectorFactory.newJMXConnector(rmiUrl, env);
    }
}
