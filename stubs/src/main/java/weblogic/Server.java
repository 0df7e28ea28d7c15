// Stand-in for a WebLogic admin server: serves the domain runtime MBeans that BRIMERO Admin Handler
// reads, over the JDK's JMX RMI connector, on the loopback address only.
package weblogic;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.HashMap;
import java.util.Map;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

import weblogic.health.HealthState;
import weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean;

public class Server {

    public static final String JNDI_NAME = "weblogic.management.mbeanservers.domainruntime";

    /** The runtime of one running server, as the domain runtime service lists it. */
    public interface ServerRuntimeMBean {
        String getName();

        String getState();

        HealthState getHealthState();
    }

    /**
     * One registry a port for the JVM, kept after stop: RMI clients in the same JVM reuse their
     * connections to it, so a server started again on that port binds its name there.
     */
    private static final Map<Integer, Registry> REGISTRIES = new HashMap<Integer, Registry>();

    private final JMXConnectorServer connector;

    /**
     * Starts serving, until stop: the domain runtime service lists one ServerRuntime MBean,
     * com.bea:Name=NAME,Location=NAME,Type=ServerRuntime, RUNNING with health 0 (OK).
     */
    public Server(final String name, int port) throws IOException, JMException {
        final ObjectName runtime = new ObjectName("com.bea:Name=" + name + ",Location=" + name + ",Type=ServerRuntime");
        MBeanServer mbs = MBeanServerFactory.newMBeanServer();
        mbs.registerMBean(new StandardMBean(new ServerRuntimeMBean() {
            public String getName() {
                return name;
            }

            public String getState() {
                return "RUNNING";
            }

            public HealthState getHealthState() {
                return new HealthState(0);
            }
        }, ServerRuntimeMBean.class), runtime);
        mbs.registerMBean(new StandardMBean(new DomainRuntimeServiceMBean() {
            public ObjectName[] getServerRuntimes() {
                return new ObjectName[] { runtime };
            }
        }, DomainRuntimeServiceMBean.class), new ObjectName(DomainRuntimeServiceMBean.OBJECT_NAME));

        // RMI clients are handed the loopback address, and every socket listens on it alone.
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        System.setProperty("java.rmi.server.hostname", host);
        RMIServerSocketFactory loopback = new RMIServerSocketFactory() {
            public ServerSocket createServerSocket(int p) throws IOException {
                return new ServerSocket(p, 50, InetAddress.getLoopbackAddress());
            }
        };
        synchronized (REGISTRIES) {
            if (!REGISTRIES.containsKey(port))
                REGISTRIES.put(port, LocateRegistry.createRegistry(port, null, loopback));
        }
        Map<String, Object> env = new HashMap<String, Object>();
        env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback);
        connector = JMXConnectorServerFactory.newJMXConnectorServer(
                new JMXServiceURL("service:jmx:rmi://" + host + "/jndi/rmi://" + host + ":" + port + "/" + JNDI_NAME), env, mbs);
        connector.start();
    }

    /** Stops serving the MBeans and unbinds their name. */
    public void stop() throws IOException {
        connector.stop();
    }

    /**
     * Arguments: the admin server's name and the port to listen on. Runs until the process ends.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java weblogic.Server <server name> <port>");
            System.exit(2);
        }
        new Server(args[0], Integer.parseInt(args[1]));
        System.out.println("Admin server '" + args[0] + "' RUNNING on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + args[1]);
    }
}
