/*
 * Shadows java.lang.System inside this package, so code here must qualify the JDK class to reach
 * it.
 */
package com.torvilor.avcontroller.dto.mesh;

public class System {
    private Monitor monitor;

    public void setMonitor(Monitor monitor){
        this.monitor = monitor;
    }
    public Monitor getMonitor(){
        return this.monitor;
    }

}
