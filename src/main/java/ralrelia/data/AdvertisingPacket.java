/*
 * Holds two 26-byte advertising payloads, a routing packet and a configuration packet, preset with
 * constant bytes and patched in place by setters at fixed indexes. Hex-string setters decode
 * through hexStringToByteArray and use only the first three bytes, while byte setters store raw
 * values. The getters return a new copy with each adjacent byte pair swapped, so the stored arrays
 * keep the index order the setters use. Some setters share indexes (18 and 19, or 16 and 17), and
 * the later call wins.
 */
package ralrelia.data;

import android.util.Log;

public class AdvertisingPacket {
    private static final String TAG = AdvertisingPacket.class.getSimpleName();
    private byte[] routingPacket = new byte[]{0x7C, 0x04, 0x01, -1, -1, 0x00, 0x00, 0x00, 0x00, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, -1, -1, -1, -1};
    private byte[] configurationPacket = new byte[]{0x7C, 0x4, -124, 0x0, 0x0, 0x0, -1, -1, 0x00, 0x0, 0x0, 0x1c, 0x1d, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, -1, -1, -1, -1};

    /**
     * locId needs at least six hex digits, or indexing locIdBytes throws. For example, "0A1B2C"
     * stores 0x0A, 0x1B, 0x2C at 10-12.
     */
    public void setRoutingLocationId(String locId) {
        byte[] locIdBytes = hexStringToByteArray(locId);
        this.routingPacket[10] = locIdBytes[0];
        this.routingPacket[11] = locIdBytes[1];
        this.routingPacket[12] = locIdBytes[2];
    }

    public void setRoutingTxid(byte firstByte, byte secondByte, byte thirdByte) {
        this.routingPacket[6] = firstByte;
        this.routingPacket[7] = secondByte;
        this.routingPacket[8] = thirdByte;
    }

    public void setRoutingOperationComand(byte operationCommand) {
        this.routingPacket[15] = operationCommand;
    }

    public void setRoutingMessage() {
        // Byte 2 already starts as 0x01, so this only restores it.
        this.routingPacket[2] = 0x01;
    }

    public void setKeepAliveMsg() {
        this.routingPacket[25] = 1;
    }

    public void setPolicyOn(byte policyOn) {
        this.configurationPacket[19] = policyOn;
    }

    /**
     * Bit 7 marks the show-on-app flag, and bits 5-6 encode the threshold: -82 gives 3, -72 gives
     * 2, -62 gives 1, and -52 or any other value gives 0. For example, true with -72 gives -128 +
     * 0x40, which is stored as 0xC0.
     */
    public void setPolicyShowOnPowermatAppAndMicroLocThreshold(boolean showOnPowermatApp, int microLocThreshold) {
        // show on app bit:
        byte showOnPowermatAppByte = 0;
        if (showOnPowermatApp) {
            showOnPowermatAppByte = (byte) 128;
        }

        switch (microLocThreshold) {
            case -82:
                showOnPowermatAppByte += ((byte) 0x03) << 5 & (byte) 0x60;
                break;
            case -72:
                showOnPowermatAppByte += ((byte) 0x02) << 5 & (byte) 0x60;
                break;
            case -62:
                showOnPowermatAppByte += ((byte) 0x01) << 5 & (byte) 0x60;
                break;
            case -52:
                // same as default
            default:
                showOnPowermatAppByte += ((byte) 0x0) << 5 & (byte) 0x60;
                break;
        }
        this.configurationPacket[20] = showOnPowermatAppByte;
    }

    public void setPolicyAllowanceCharging(int allowance) {
        // Keeps only the low four bits, so 0x1F becomes 0x0F. Index 18 is also written by
        // setSurfaceAndSpotNumber.
        this.configurationPacket[18] = (byte) (allowance & 0xf);
    }

    public void setLocationId(String locId) {
        byte[] locIdBytes = hexStringToByteArray(locId);
        this.configurationPacket[10] = locIdBytes[0];
        this.configurationPacket[11] = locIdBytes[1];
        this.configurationPacket[12] = locIdBytes[2];
    }

    public void setTxid(byte firstByte, byte secondByte, byte thirdByte) {
        this.configurationPacket[3] = firstByte;
        this.configurationPacket[4] = secondByte;
        this.configurationPacket[5] = thirdByte;
    }

    public void setSurfaceAndSpotNumber(int surfacenumber, int spotNum) {
        int tempsurfacenumber = surfacenumber;
        // The surface is masked to seven bits, so 200 becomes 72. spotNum keeps only its low eight
        // bits in the cast, and index 19 is shared with setPolicyOn.
        tempsurfacenumber = tempsurfacenumber & 0x007F;
        this.configurationPacket[18] = (byte) tempsurfacenumber;
        this.configurationPacket[19] = (byte) spotNum;
    }

    public void setActiveConfiguration(int activeConfiguration, boolean fromReset) {
        byte[] data = new byte[2];
        if (!fromReset) {
            // Unless fromReset is true, values of 0xFF54 and above are replaced by 0. The value is
            // then stored high byte first, so 0x1234 puts 0x12 at 14 and 0x34 at 15.
            if (activeConfiguration >= 0xFF54) {
                activeConfiguration = 0;
            }
        }
        data[1] = (byte) (activeConfiguration & 0xFF);
        data[0] = (byte) ((activeConfiguration >> 8) & 0xFF);
        this.configurationPacket[14] = data[0];
        this.configurationPacket[15] = data[1];
    }

    public void setByteForConfiguration(byte value) {
        // 128 cast to byte is 0x80, which sets the top bit of byte 16 alongside the value in byte
        // 17. setByteForConfigurationNone clears both bytes.
        this.configurationPacket[16] = (byte) (128);
        this.configurationPacket[17] = value;
    }

    public void setByteForConfigurationNone() {
        this.configurationPacket[16] = 0x00;
        this.configurationPacket[17] = 0x00;
    }

    public byte setByteForConfigurationForPolicy(String[] techSupportArrayFromServer, String[] techSupportArrayFromResources) {
        byte techSupport = 0;
        this.configurationPacket[16] = 0x00;

        // Each server string that matches one of the first six resource names, ignoring case, adds
        // that name's bit (1, 2, 4 ... 32). Unmatched strings are ignored, and a repeated name
        // adds its bit twice, so two matches of the first name give 2. The resources array needs
        // six entries unless every server string matches an earlier one.
        for (int i = 0; i < techSupportArrayFromServer.length; i++) {
            if (techSupportArrayFromResources[0].equalsIgnoreCase(techSupportArrayFromServer[i])) {
                techSupport++;
            } else if (techSupportArrayFromResources[1].equalsIgnoreCase(techSupportArrayFromServer[i])) {
                techSupport += 2;
            } else if (techSupportArrayFromResources[2].equalsIgnoreCase(techSupportArrayFromServer[i])) {
                techSupport += 4;
            } else if (techSupportArrayFromResources[3].equalsIgnoreCase(techSupportArrayFromServer[i])) {
                techSupport += 8;
            } else if (techSupportArrayFromResources[4].equalsIgnoreCase(techSupportArrayFromServer[i])) {
                techSupport += 16;
            } else if (techSupportArrayFromResources[5].equalsIgnoreCase(techSupportArrayFromServer[i])) {
                techSupport += 32;
            }
        }
        this.configurationPacket[17] = techSupport;
        return this.configurationPacket[17];
    }

    /**
     * The same three bytes go to configuration indexes 3-5 and routing indexes 6-8.
     */
    public void setTxid(String txid) {
        byte[] txidBytes = hexStringToByteArray(txid);
        this.setTxid(txidBytes[0], txidBytes[1], txidBytes[2]);
        this.setRoutingTxid(txidBytes[0], txidBytes[1], txidBytes[2]);
    }


    /**
     * Decodes two hex digits per byte, high nibble first, so "7C04" gives {0x7C, 0x04}. An
     * odd-length string throws at charAt(i + 1) on its last digit.
     */
    public static byte[] hexStringToByteArray(String str) {
        int len = str.length();
        byte[] data = new byte[(len / 2)];
        int i = 0;
        while (i < len) {
            data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character.digit(str.charAt(i + 1), 16));
            i += 2;
        }
        return data;
    }

    public byte[] getConfigurationPacket() {
        // Each call returns a freshly swapped copy, so the leading 0x7C, 0x04 come out as 0x04,
        // 0x7C.
        return formatAsLittleEndian(configurationPacket);
    }


    public byte[] getRoutingPacket() {
        return formatAsLittleEndian(routingPacket);
    }

    /**
     * It takes an array of bytes an swipe each 2 pairs of them.
     */
    private byte[] formatAsLittleEndian(byte[] source) {
        Log.d(TAG, "Swipe array's pairs to match Little-Endian format");
        // A new array is filled, which leaves the source unswapped. An odd-length source would
        // leave its final slot at 0.
        byte returnedByteArray[] = new byte[source.length];
        for (int i = 0; i < source.length; i = i + 2) {
            if (i + 1 < source.length) {
                returnedByteArray[i] = source[i + 1];
                returnedByteArray[i + 1] = source[i];
            } else {
                break;
            }
        }
        return returnedByteArray;
    }
}
