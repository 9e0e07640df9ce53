/*
 * Describes a link between two switches: a line type, an STP mode, an MLAG flag and two endpoints,
 * each an inner LinePoint holding a switch serial and its list of SwitchPortStatus ports. Equality
 * and hashing look only at the line type and the endpoints, ignoring which endpoint is first, so
 * the same link recorded in either direction matches.
 */
package com.torvilor.avcontroller.dto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class Line {
    /**
     * Defaults are linetype 1, stpMode 0 and isMlag false; stpMode and isMlag take no part in
     * equals or hashCode.
     */
    int linetype = 1;
    int stpMode = 0;
    LinePoint switch1;
    LinePoint switch2;
    boolean isMlag = false;

    public boolean isMlag() {
        return isMlag;
    }

    public void setMlag(boolean mlag) {
        isMlag = mlag;
    }

    public int getStpMode() {
        return stpMode;
    }

    public void setStpMode(int stpMode) {
        this.stpMode = stpMode;
    }

    public int getLinetype() {
        return linetype;
    }

    public void setLinetype(int linetype) {
        this.linetype = linetype;
    }

    public LinePoint getSwitch1() {
        return switch1;
    }

    public void setSwitch1(LinePoint switch1) {
        this.switch1 = switch1;
    }

    public LinePoint getSwitch2() {
        return switch2;
    }

    public void setSwitch2(LinePoint switch2) {
        this.switch2 = switch2;
    }

    public static class LinePoint {
        String serial;
        List<SwitchPortStatus> ports;

        @Override
        public String toString() {
            return "LinePoint{" +
                    "serial='" + serial + '\'' +
                    ", ports=" + ports +
                    '}';
        }

        public String getSerial() {
            return serial;
        }

        public void setSerial(String serial) {
            this.serial = serial;
        }

        public List<SwitchPortStatus> getPorts() {
            return ports;
        }

        public void setPorts(List<SwitchPortStatus> ports) {
            this.ports = ports;
        }
    }

    @Override
    public String toString() {
        return "Line{" +
                "linetype=" + linetype +
                ", stpMode=" + stpMode +
                ", switch1=" + switch1 +
                ", switch2=" + switch2 +
                '}';
    }

    /**
     * Two Lines of the same class count as equal when their hashCode values match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Line line = (Line) o;
        return hashCode() == line.hashCode();
    }

    /**
     * Both endpoints and their port lists must be non-null. Each endpoint becomes its serial plus
     * its sorted port numbers, and the three strings are sorted before hashing, which makes
     * endpoint order irrelevant. Example: linetype 1, switch1 A with ports 3 and 1, switch2 B with
     * port 2 gives "1", "A[1, 3]", "B[2]"; swapping A and B yields the same sorted list and hash.
     */
    @Override
    public int hashCode() {
        List<String> h = new ArrayList<>();
        h.add("" + linetype);

        String s1 = switch1.getSerial();
        List<Integer> s1portnums = new ArrayList<>();
        switch1.getPorts().forEach(p -> s1portnums.add(p.getPortNum()));
        Collections.sort(s1portnums);
        s1 = s1 + s1portnums.toString();
        h.add(s1);


        String s2 = switch2.getSerial();
        List<Integer> s2portnums = new ArrayList<>();
        switch2.getPorts().forEach(p -> s2portnums.add(p.getPortNum()));
        Collections.sort(s2portnums);
        s2 = s2 + s2portnums.toString();
        h.add(s2);
        Collections.sort(h);
        return Objects.hash(h);
    }
}
