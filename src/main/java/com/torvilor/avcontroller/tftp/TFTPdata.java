/*
 * Builds a TFTP data packet (opcode 3) from the next chunk of a file, or writes a received
 * packet's payload to a file.
 */
package com.torvilor.avcontroller.tftp;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

final class TFTPdata extends TFTPpacket {
    protected TFTPdata() {
    }

    public TFTPdata(int blockNumber, FileInputStream in) throws IOException {
        message = new byte[maxTftpPakLen];
        put(0, (short) 3);
        put(2, (short) blockNumber);
        // read returns -1 at end of file, which max turns into 0, giving a 4-byte header-only
        // packet.
        length = Math.max(in.read(message, 4, maxTftpData), 0) + 4;
    }

    public int blockNumber() {
        return get(2);
    }

    public int write(FileOutputStream out) throws IOException {
        out.write(message, 4, length - 4);
        return length - 4;
    }
}
