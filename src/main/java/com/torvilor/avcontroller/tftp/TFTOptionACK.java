/*
 * Builds a TFTP option acknowledgement packet (opcode 6) carrying the single "blksize" option and
 * its value.
 */
package com.torvilor.avcontroller.tftp;

final class TFTOptionACK extends TFTPpacket {
    protected TFTOptionACK() {
    }

    public TFTOptionACK(int blockSize) {
        String optionname = "blksize";
        // Four bytes are reserved for the value's digits, e.g. 1024 gives 2+7+1+4+1 = 15 bytes.
        length = 2 + optionname.length() + 1 + 4 + 1;

        message = new byte[length];
        put(0, (short) 6);
        put(2, optionname, (byte) 0);
        put(2 + optionname.length() + 1, blockSize + "", (byte) 0);
    }

    public int blockNumber() {
        return get(2);
    }
}
