/*
 * Groups a mesh mode, an access point count and the per-access-point list, with every value set
 * independently.
 */
package com.torvilor.avcontroller.dto.mesh;

import java.util.List;

public class GetMeshDetails {
    private String mode;

    private String numAPs;

    /**
     * Named like its element type. The list stays null until setApDetails is called, and nothing
     * keeps numAPs equal to its size.
     */
    private List<ApDetails> ApDetails;

    public void setMode(String mode){
        this.mode = mode;
    }
    public String getMode(){
        return this.mode;
    }
    public void setNumAPs(String numAPs){
        this.numAPs = numAPs;
    }
    public String getNumAPs(){
        return this.numAPs;
    }
    public void setApDetails(List<ApDetails> ApDetails){
        this.ApDetails = ApDetails;
    }
    public List<ApDetails> getApDetails(){
        return this.ApDetails;
    }

}
