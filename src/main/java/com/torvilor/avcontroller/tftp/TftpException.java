/*
 * Checked exception for TFTP failures, with or without a message.
 */
package com.torvilor.avcontroller.tftp;

class TftpException extends Exception {
    public TftpException() {
        super();
    }

    public TftpException(String s) {
        super(s);
    }
}
