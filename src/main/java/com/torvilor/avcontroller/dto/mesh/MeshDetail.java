/*
 * Top of the mesh result tree. It pairs the nested System, Monitor, InstantMesh and GetMeshDetails
 * chain with a Resp.
 */
package com.torvilor.avcontroller.dto.mesh;

import com.torvilor.avcontroller.dto.Resp;

public class MeshDetail {
    /**
     * Fully qualified so it reads plainly as this package's System rather than java.lang.System.
     */
    private com.torvilor.avcontroller.dto.mesh.System system;

    private Resp response;

    public void setSystem(com.torvilor.avcontroller.dto.mesh.System system){
        this.system = system;
    }
    public com.torvilor.avcontroller.dto.mesh.System getSystem(){
        return this.system;
    }
    public void setResponse(Resp response){
        this.response = response;
    }
    public Resp getResponse(){
        return this.response;
    }

}
