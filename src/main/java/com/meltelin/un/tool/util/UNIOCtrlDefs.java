/*
 * Parses the camera's fixed-layout records by copying each field in declaration order from a byte
 * buffer. copy advances an offset by each field's length, and str trims a field at its first NUL
 * byte for display.
 */
package com.meltelin.un.tool.util;

import java.nio.charset.Charset;

/**
 * The camera's records as they come over the link (fixed-size, NUL-padded strings, little-endian
 * ints).
 */
public class UNIOCtrlDefs {

    /** One search record: UID[20], IP[16], port (int). */
    public static class LanSearchInfo {
        /**
         * The array lengths define the record layout, because copy fills exactly field.length
         * bytes for each field.
         */
        public byte[] UID = new byte[20];
        public byte[] IP = new byte[16];
        public int port;

        /**
         * offset is where this record starts in a buffer that can hold several records, so the
         * second record starts at getTotalSize() = 40. A buffer shorter than offset+40 makes
         * System.arraycopy or the port read throw an index exception.
         */
        public LanSearchInfo(byte[] data, int offset) {
            offset = copy(data, offset, UID);
            offset = copy(data, offset, IP);
            // The four bytes are assembled low byte first, and & 0xff stops sign extension: bytes
            // 0x50 0x00 0x00 0x00 give 80, and 0xff 0x00 0x00 0x00 gives 255 rather than -1.
            port = (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8
                    | (data[offset + 2] & 0xff) << 16 | (data[offset + 3] & 0xff) << 24;
        }

        /**
         * 20 + 16 + 4 = 40 bytes, which is the step for walking through the records in a search
         * reply.
         */
        public static int getTotalSize() {
            return 20 + 16 + 4;
        }

        @Override
        public String toString() {
            return "LanSearchInfo{UID=" + str(UID) + ", IP=" + str(IP) + ", port=" + port + "}";
        }
    }

    /** The camera's network config (reply 41013): ssid[32], password[32], ip[16], netmask[16], gateway[16]. */
    public static class AW_cdr_net_config {
        public byte[] ssid = new byte[32];
        public byte[] password = new byte[32];
        public byte[] ip = new byte[16];
        public byte[] netmask = new byte[16];
        public byte[] gateway = new byte[16];

        /**
         * Reads 32+32+16+16+16 = 112 bytes from the start of data.
         */
        public AW_cdr_net_config(byte[] data) {
            int offset = copy(data, 0, ssid);
            offset = copy(data, offset, password);
            offset = copy(data, offset, ip);
            offset = copy(data, offset, netmask);
            copy(data, offset, gateway);
        }

        @Override
        public String toString() {
            return "AW_cdr_net_config{ssid=" + str(ssid) + ", password=" + str(password) + ", ip="
                    + str(ip) + ", netmask=" + str(netmask) + ", gateway=" + str(gateway) + "}";
        }
    }

    /**
     * Returns the offset just past the copied field, so calls can be chained field after field.
     */
    private static int copy(byte[] data, int offset, byte[] field) {
        System.arraycopy(data, offset, field, 0, field.length);
        return offset + field.length;
    }

    /**
     * Decodes up to the first NUL as UTF-8, or the whole field if it has no NUL; bytes that are
     * not valid UTF-8 become replacement characters.
     */
    private static String str(byte[] field) {
        int n = 0;
        while (n < field.length && field[n] != 0) {
            n++;
        }
        return new String(field, 0, n, Charset.forName("UTF-8"));
    }
}
