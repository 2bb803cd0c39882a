package ralrelia.utils;

public final class BytesUtil {

    /**
     * Two hex digits a byte, in order, with no separators, e.g. {0x7C, 0x04} gives "7c04".
     */
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(Utils.byteToHex(b));
        }
        return hex.toString();
    }
}
