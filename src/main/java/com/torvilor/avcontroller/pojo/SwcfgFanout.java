/*
 * Models a configuration as a tree of units, each holding slots. Each slot carries its inherited
 * regular ports plus a list of fanout members, and each member adds a rootPortNum. getAllPorts and
 * getOnlyFannedOutMembers flatten that tree into one list, and getPortObjectAsFanout turns a
 * regular port into a Fanout so both kinds fit in that list. Both flatteners stream unit and each
 * unit's slot list directly, so those must be set first.
 */
package com.torvilor.avcontroller.pojo;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class SwcfgFanout {

    private List<Unit> unit;

    public List<Unit> getUnit() {
        return unit;
    }

    public void setUnit(List<Unit> unit) {
        this.unit = unit;
    }

    public static class Unit {
        private int id;

        private List<Slot> slot;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public List<Slot> getSlot() {
            return slot;
        }

        public void setSlot(List<Slot> slot) {
            this.slot = slot;
        }
    }

    public static class Slot extends Swcfg.Slot {

        /**
         * Starts as an empty list, so a slot with no fanout adds nothing to the flattened lists
         * instead of failing.
         */
        private List<Fanout> fanout = new ArrayList<>();

        public List<Fanout> getFanout() {
            return fanout;
        }

        public void setFanout(List<Fanout> fanout) {
            this.fanout = fanout;
        }
    }

    public static class Fanout extends Swcfg.Port {
        private int rootPortNum;

        public int getRootPortNum() {
            return rootPortNum;
        }

        public void setRootPortNum(int rootPortNum) {
            this.rootPortNum = rootPortNum;
        }
    }

    // Regular ports (as Fanout with rootPortNum -1) followed by all fanned-out members
    public List<Fanout> getAllPorts() {
        List<Fanout> allPorts = new ArrayList <>();
        // The first pass copies each regular port in unit, slot and port order; the copies are new
        // objects, so changing them leaves the slot's own ports untouched.
        allPorts.addAll(
                getUnit().stream()
                                 .flatMap(unit-> unit.getSlot().stream())
                                 .flatMap(slot -> slot.getPort().stream()).map(SwcfgFanout::getPortObjectAsFanout)
                                 .collect(Collectors.toList())
        );

        // The second pass adds the slots' own Fanout objects, not copies. One slot with ports 1
        // and 2 and members A and B yields [copy of 1, copy of 2, A, B].
        allPorts.addAll(
                getUnit().stream()
                                 .flatMap(unit -> unit.getSlot().stream())
                                 .flatMap(slot -> slot.getFanout().stream())
                                 .collect(Collectors.toList())
        );
        return allPorts;
    }

    public List<Fanout> getOnlyFannedOutMembers() {
        // Walks the tree the same way as the second pass of getAllPorts and returns a new list
        // holding the live members.
        return getUnit().stream()
                .flatMap(unit-> unit.getSlot().stream())
                .flatMap(slot -> slot.getFanout().stream())
                .collect(Collectors.toList());
    }

    public static Fanout getPortObjectAsFanout(Swcfg.Port portObject) {
        Fanout fanout = new SwcfgFanout.Fanout();
        // Applied to every input, so even a Fanout passed in comes back with rootPortNum -1;
        // properties not set below keep their defaults in the copy.
        fanout.setRootPortNum(-1);
        fanout.setPvid(portObject.getPvid());
        fanout.setVlan(portObject.getVlan());
        fanout.setId(portObject.getId());
        fanout.setPortNum(portObject.getPortNum());
        fanout.setPortName(portObject.getPortName());
        fanout.setModuleType(portObject.getModuleType());
        fanout.setPortCapability(portObject.getPortCapability());
        fanout.setPortMode(portObject.getPortMode());
        fanout.setPortType(portObject.getPortType());
        fanout.setPortState(portObject.getPortState());
        fanout.setStpMode(portObject.getStpMode());
        fanout.setAutoTrunk(portObject.getAutoTrunk());
        fanout.setPowerUsage(portObject.getPowerUsage());
        fanout.setPoeIsValid(portObject.getPoeIsValid());
        fanout.setTrafficUsage(portObject.getTrafficUsage());
        fanout.setBandwidthUpload(portObject.getBandwidthUpload());
        fanout.setBandwidthDownload(portObject.getBandwidthDownload());
        fanout.setPercetUtilizationReceived(portObject.getPercetUtilizationReceived());
        fanout.setPercetUtilizationTransmitted(portObject.getPercetUtilizationTransmitted());
        fanout.setStackCapable(portObject.getStackCapable());
        fanout.setAdminState(portObject.getAdminState());
        fanout.setLinkState(portObject.getLinkState());
        fanout.setLinkSpeed(portObject.getLinkSpeed());
        fanout.setDot1xStatus(portObject.getDot1xStatus());
        fanout.setShureLearn(portObject.isShureLearn());
        return fanout;
    }
}
