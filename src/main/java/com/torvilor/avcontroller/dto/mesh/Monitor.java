/*
 * Middle link of the mesh tree: a System holds a Monitor, which holds an InstantMesh.
 */
package com.torvilor.avcontroller.dto.mesh;

public class Monitor {
    private InstantMesh instantMesh;

    public void setInstantMesh(InstantMesh instantMesh){
        this.instantMesh = instantMesh;
    }
    public InstantMesh getInstantMesh(){
        return this.instantMesh;
    }

}
