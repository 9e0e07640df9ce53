/*
 * Represents a routing link between two VLANs whose equality ignores direction, so it can serve as
 * a key in hash-based sets and maps that merge both directions.
 */
package com.torvilor.avcontroller.dto;

import java.util.Objects;

public class VlanRoutingConfigDTO {
    private int sourceVlan;
    private int destinationVlan;

    public VlanRoutingConfigDTO() {}

    public void setSourceVlan(int sourceVlan) {
        this.sourceVlan = sourceVlan;
    }

    public int getSourceVlan() {
        return sourceVlan;
    }

    public void setDestinationVlan(int destinationVlan) {
        this.destinationVlan = destinationVlan;
    }

    public int getDestinationVlan() {
        return destinationVlan;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes rather than using instanceof keeps subclasses unequal to this class.
        if (o == null || getClass() != o.getClass()) return false;
        VlanRoutingConfigDTO that = (VlanRoutingConfigDTO) o;
        // && binds tighter than ||, so this is true for the same pair or the swapped pair. For
        // example, (10, 20) equals (20, 10), while (10, 20) does not equal (10, 30).
        return sourceVlan == that.sourceVlan && destinationVlan == that.destinationVlan || sourceVlan == that.destinationVlan && destinationVlan == that.sourceVlan;
    }

    @Override
    public int hashCode() {
        // order-independent, matching the symmetric equals
        return Objects.hash(Math.min(sourceVlan, destinationVlan), Math.max(sourceVlan, destinationVlan));
    }

    @Override
    public String toString() {
        return "VlanRoutingConfigDTO{" +
                "sourceVlan='" + sourceVlan + '\'' +
                ", destinationVlan='" + destinationVlan + '\'' +
                '}';
    }
}
