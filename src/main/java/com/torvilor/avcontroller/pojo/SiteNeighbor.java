/*
 * Adds no members to Neighbor, only a distinct type name.
 */
package com.torvilor.avcontroller.pojo;

public class SiteNeighbor extends Neighbor {
}
