// Stand-in for WebLogic's interface of this name: the domain runtime service that CheckState asks
// for the ServerRuntimes attribute.
package weblogic.management.mbeanservers.domainruntime;

import javax.management.ObjectName;

public interface DomainRuntimeServiceMBean {

    String OBJECT_NAME = "com.bea:Name=DomainRuntimeService,Type=DomainRuntimeService";

    ObjectName[] getServerRuntimes();
}
