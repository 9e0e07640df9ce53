package com.torvilor.avcontroller.tftp;

import com.torvilor.avcontroller.utils.FileUtils;

import java.io.IOException;
import java.io.UncheckedIOException;

public class CheckSum {

    /**
     * Checksum (MD5, hex) of the stored file. A file that cannot be read raises
     * UncheckedIOException.
     */
    public static String getChecksum(String filePath) {
        try {
            return FileUtils.getFileMD5(filePath);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
