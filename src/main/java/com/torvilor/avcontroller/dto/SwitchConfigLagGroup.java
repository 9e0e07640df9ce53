/*
 * Describes one lag group on a switch: its name, ids, mode flags, member port numbers and a
 * changed marker. Identity rests only on the member list, so equals and hashCode let groups be
 * compared or deduplicated by their ports regardless of name or settings.
 */
package com.torvilor.avcontroller.dto;

import java.util.List;
import java.util.Objects;

public class SwitchConfigLagGroup {
    private String name;
    private int portNum;
    private int groupId;
    private boolean staticMode;
    private int vlanId;
    private boolean trunkMode;
    private boolean autoLag;
    private List<Integer> members;
    private int balanceMode;
    private int lagMode;
    /**
     * Set and read only through its accessors; nothing in this class sets it on its own.
     */
    private boolean changed;

    // Two groups are equal when their member ports match.
    @Override
    public boolean equals(Object o) {
        // List equality is ordered, so members [1, 2] and [2, 1] are not equal, while two groups
        // with members [1, 2] are equal even with different names or group ids. A group whose
        // members are null equals only itself.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SwitchConfigLagGroup that = (SwitchConfigLagGroup) o;
        if(that.members==null){
            return false;
        }else {
            return that.members.equals(this.members);

        }
    }

    @Override
    public int hashCode() {
        // Hashes only members, matching equals. Changing the member list of a group already held
        // in a HashSet, or used as a HashMap key, changes its hash, so the group may no longer be
        // found there.
        return Objects.hash(members);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPortNum(int portNum) {
        this.portNum = portNum;
    }

    public int getPortNum() {
        return portNum;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setStaticMode(boolean staticMode) {
        this.staticMode = staticMode;
    }

    public boolean getStaticMode() {
        return staticMode;
    }

    public void setVlanId(int vlanId) {
        this.vlanId = vlanId;
    }

    public int getVlanId() {
        return vlanId;
    }

    public void setTrunkMode(boolean trunkMode) {
        this.trunkMode = trunkMode;
    }

    public boolean getTrunkMode() {
        return trunkMode;
    }

    public void setAutoLag(boolean autoLag) {
        this.autoLag = autoLag;
    }

    public boolean getAutoLag() {
        return autoLag;
    }

    public boolean isStaticMode() {
        return staticMode;
    }

    public boolean isTrunkMode() {
        return trunkMode;
    }

    public boolean isAutoLag() {
        return autoLag;
    }

    public List<Integer> getMembers() {
        return members;
    }

    public void setMembers(List<Integer> members) {
        this.members = members;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setBalanceMode(int balanceMode) {
        this.balanceMode = balanceMode;
    }

    public int getBalanceMode() {
        return balanceMode;
    }

    public void setLagMode(int lagMode) {
        this.lagMode = lagMode;
    }

    public int getLagMode() {
        return lagMode;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public boolean getChanged() {
        return changed;
    }
}
