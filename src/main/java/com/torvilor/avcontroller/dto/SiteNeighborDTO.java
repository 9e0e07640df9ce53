/*
 * Declares no members of its own, so it behaves exactly as SiteNeighbor under a dto-package type
 * name.
 */
package com.torvilor.avcontroller.dto;

import com.torvilor.avcontroller.pojo.SiteNeighbor;

public class SiteNeighborDTO extends SiteNeighbor {

    
}
