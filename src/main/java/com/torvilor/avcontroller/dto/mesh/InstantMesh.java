/*
 * One level of the nested MeshDetail, System, Monitor, InstantMesh chain. It only wraps a
 * GetMeshDetails.
 */
package com.torvilor.avcontroller.dto.mesh;

public class InstantMesh {
    private GetMeshDetails getMeshDetails;

    public void setGetMeshDetails(GetMeshDetails getMeshDetails){
        this.getMeshDetails = getMeshDetails;
    }
    public GetMeshDetails getGetMeshDetails(){
        return this.getMeshDetails;
    }

}
