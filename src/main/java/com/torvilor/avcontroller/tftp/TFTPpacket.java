package com.torvilor.avcontroller.tftp;

import java.net.DatagramPacket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A TFTP packet (RFC 1350) held in message[0..length). Opcodes: 1 RRQ, 2 WRQ, 3 DATA, 4 ACK,
 * 5 ERROR, 6 OACK. Numbers are 16 bit big-endian, strings end with a zero byte.
 */
class TFTPpacket {
    /** Data bytes per block of the transfer run by the current thread: 512 unless a blksize was acknowledged. */
    static final ThreadLocal<Integer> blksize = ThreadLocal.withInitial(() -> 512);

    protected int maxTftpData = blksize.get();
    protected int maxTftpPakLen = maxTftpData + 4;
    protected byte[] message;
    protected int length;

    protected TFTPpacket() {
    }

    TFTPpacket(DatagramPacket p) {
        message = new byte[p.getLength()];
        System.arraycopy(p.getData(), p.getOffset(), message, 0, message.length);
        length = message.length;
    }

    /** An ERROR packet with the given code and text. */
    static TFTPpacket error(int code, String text) {
        TFTPpacket p = new TFTPpacket();
        p.length = 4 + text.length() + 1;
        p.message = new byte[p.length];
        p.put(0, (short) 5);
        p.put(2, (short) code);
        p.put(4, text, (byte) 0);
        return p;
    }

    protected void put(int at, short value) {
        message[at] = (byte) (value >>> 8);
        message[at + 1] = (byte) value;
    }

    protected void put(int at, String value, byte del) {
        byte[] b = value.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, message, at, b.length);
        message[at + b.length] = del;
    }

    /** Unsigned 16 bit number at the offset. */
    protected int get(int at) {
        return (message[at] & 0xff) << 8 | (message[at + 1] & 0xff);
    }

    /** The string starting at the offset, up to the delimiter or the end of the packet. */
    protected String get(int at, byte del) {
        int end = at;
        while (end < length && message[end] != del) {
            end++;
        }
        return new String(message, at, end - at, StandardCharsets.US_ASCII);
    }

    DatagramPacket toDatagram(SocketAddress to) {
        return new DatagramPacket(message, length, to);
    }
}
