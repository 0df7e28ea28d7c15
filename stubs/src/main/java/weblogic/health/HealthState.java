// Stand-in for WebLogic's class of this name: a server's health, read over JMX, so Serializable.
package weblogic.health;

import java.io.Serializable;

public class HealthState implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int state;

    public HealthState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
