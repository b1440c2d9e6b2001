package com.oblenix.serialport;

/**
 * Hex text and byte conversions for the serial frames.
 */
public class ByteUtil {

    /** "AA0301" -> {0xAA, 0x03, 0x01}. */
    public static byte[] hexStr2bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** 5 -> "05", 300 -> "012C": upper-case hex of even length. */
    public static String decimal2fitHex(int num) {
        String hex = Integer.toHexString(num).toUpperCase();
        return hex.length() % 2 == 0 ? hex : "0" + hex;
    }

    /** The string's bytes as upper-case hex: "a!" -> "6121". */
    public static String str2HexString(String str) {
        StringBuilder sb = new StringBuilder();
        for (byte b : str.getBytes()) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** XOR of the hex bytes, as two upper-case hex digits. */
    public static String getBCC(String hex) {
        int bcc = 0;
        for (byte b : hexStr2bytes(hex)) {
            bcc ^= b;
        }
        return String.format("%02X", bcc & 0xFF);
    }
}
