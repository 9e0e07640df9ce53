/*
 * Holds six lists of text filter values, one per category: switch type, network layer, interface
 * nature, interface type, link state and link type. Each setter keeps the list reference it is
 * given, so later changes by the caller show through the getters. Every list is null until set.
 */
package com.torvilor.avcontroller.pojo;

import java.util.List;

public class FilterData {
    List<String> switchType;
    List<String> networkLayer;
    List<String> interfaceNature;
    List<String> interfaceType;
    List<String> linkState;
    List<String> linkType;

    public List<String> getSwitchType() {
        return switchType;
    }

    /**
     * The network-layer list is exposed as getLayer and setLayer, not under its field name
     * networkLayer, so name-based mapping sees a property called layer.
     */
    public List<String> getLayer() {
        return networkLayer;
    }

    public List<String> getInterfaceNature() {
        return interfaceNature;
    }

    public List<String> getInterfaceType() {
        return interfaceType;
    }

    public List<String> getLinkType() {
        return linkType;
    }

    public List<String> getLinkState() {
        return linkState;
    }

    public void setSwitchType(List<String> switchType) {
        this.switchType = switchType;
    }

    public void setLinkState(List<String> linkState) {
        this.linkState = linkState;
    }

    public void setLayer(List<String> networkLayer) {
        this.networkLayer = networkLayer;
    }

    public void setInterfaceNature(List<String> interfaceNature) {
        this.interfaceNature = interfaceNature;
    }

    public void setInterfaceType(List<String> interfaceType) {
        this.interfaceType = interfaceType;
    }

    public void setLinkType(List<String> linkType) {
        this.linkType = linkType;
    }
}
