/*
 * Turns a raw BLE advertisement payload into deviceBle records. parseFromAdvertisementData walks
 * the payload as length-prefixed AD structures and reads each 16-byte UUID. When payload bytes 5
 * and 6 match a fixed pair, it decodes the device fields from fixed offsets in the whole payload.
 * It uses byteToHex for the hex IDs, getPMTLocationIdHex for bytes 15 to 17 and getMonitoringData
 * for a 55-byte copy. All methods are static and share no state.
 */
package ralrelia.data;

import ralrelia.models.deviceBle;

import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class Uuid {



    public static final String TAG_DEVICE_DATA = "device_data";


    public static final int TYPE = 7;
    /**
     * Bytes 5 and 6 of the payload must equal this pair, in this order, before any device is
     * decoded.
     */
    private static final byte PMT_MANUFACTURE_ID_7C = 0x7C;
    private static final byte PMT_MANUFACTURE_ID_04 = 0x04;

    private static final byte SPECIFIC_TXID_BYTE_8 = 0x10;
    private static final byte SPECIFIC_TXID_BYTE_9 = 0x78;

    private static final byte SPECIFIC_TXID_BYTE_10 = 0x78;

    private String preTXID;

    /**
     * Each structure is a length byte that counts its type byte and data, then the type, then the
     * data; the returned list is empty when nothing matches.
     */
    public static List<deviceBle> parseFromAdvertisementData(byte[] advertisedData) {
        List<deviceBle> deviceBles = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(advertisedData).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() > 2) {
            int length = buffer.get() & 0xFF;
            if (length == 0) {
                break;
            }
            // skip the AD type byte
            buffer.get();
            // The type byte is already consumed, so length now counts only the data bytes left in
            // this structure.
            --length;
            // Each 16-byte block is read as a UUID whatever the AD type; a tail of fewer than 16
            // bytes is skipped further down.
            while (length >= 16 && buffer.remaining() >= 16) {
                // For a UUID stored whole in little-endian order, the first long read is its low
                // half, and it goes to UUID as the least significant bits.
                long mostSigBits = buffer.getLong();
                long leastSigBits = buffer.getLong();

                // These are absolute indices, so every UUID in the same payload gets the same
                // verdict.
                if(advertisedData[5] == PMT_MANUFACTURE_ID_7C && advertisedData[6] == PMT_MANUFACTURE_ID_04) {

                    // At least 18 bytes exist once a UUID has been read, so indices up to 17 need
                    // no guard; bytes 0x0A 0x1B 0x2C give "0a1b2c".
                    String TXID = new String(byteToHex(advertisedData[8])+byteToHex(advertisedData[9])+byteToHex(advertisedData[10]));

                    String preTXID = "";
                    try {
                         // Each later offset is read in its own try block, so a payload too short
                         // for one field leaves only that field at its default.
                         preTXID = new String(byteToHex(advertisedData[44])+byteToHex(advertisedData[45])+byteToHex(advertisedData[46]));
                    }catch (Exception e)
                    {e.printStackTrace();}

                    // This is null when the payload has fewer than 62 bytes.
                    byte[] monitoredData = getMonitoringData(Arrays.copyOfRange(advertisedData,0,advertisedData.length));
                    byte versionPW = 0;
                    int policy = -1;
                    int tempResetCounter = -1;
                    int techsupported = -1;
                    int showInPMTApp = -1;
                    int resistanceCalibration = 0;
                    byte[] resonnanceBytesArray = new byte[2];
                    byte[] calibrationKBytesArray = new byte[2];
                    byte[] activeConfigurationBytesArray = new byte[2];
                    int calibrationK = 0;
                    int resonnanceNum = 0;
                    int activeConfiguration= -1;
                    int surface = -1;
                    int spotNum = -1;

                    try{
                        activeConfigurationBytesArray[0] = advertisedData[18];
                        activeConfigurationBytesArray[1] = advertisedData[19];
                        // BigInteger(byte[]) reads the two bytes as signed big-endian: 0x01 0x00
                        // gives 256, and 0xFF 0xFE gives -2.
                        activeConfiguration = new BigInteger(activeConfigurationBytesArray).intValue();
                    }catch (Exception e)
                    {e.printStackTrace();}

                    try{
                        techsupported = advertisedData[40] & 0xFF;
                    }catch (Exception e)
                    {e.printStackTrace();}




                    try{
                        tempResetCounter = advertisedData[29] & 0xFF;
                    }catch (Exception e)
                    {e.printStackTrace();}

                    boolean iscalibration = false;


                    byte chargingState = 0;

                    try{
                        chargingState = advertisedData[20];
                    }catch (Exception e)
                    {e.printStackTrace();}

                    try{
                        // Keeps the low three bits of byte 24, so the value is 0 to 7.
                        policy = advertisedData[24] & 0x07;
                    }catch (Exception e)
                    {e.printStackTrace();}

                    try{
                        // Keeps only the top bit of byte 27, giving 0 or 128 rather than 0 or 1;
                        // the next read takes the low five bits of the same byte, 0 to 31.
                        showInPMTApp = advertisedData[27] & 0x80;
                    }catch (Exception e)
                    {e.printStackTrace();}

                    try{
                        surface = advertisedData[27] & 0x1F;
                    }catch (Exception e)
                    {e.printStackTrace();}

                    try{
                        spotNum = advertisedData[28] & 0xFF;
                    }
                    catch (Exception e)
                    {e.printStackTrace();}

                    try{
                        resonnanceBytesArray[0] = advertisedData[49];
                        resonnanceBytesArray[1] = advertisedData[50];

                        // This is also signed, so 0x80 0x00 gives -32768.
                        resonnanceNum =  new BigInteger(resonnanceBytesArray).intValue();
                    }
                    catch (Exception e)
                    {e.printStackTrace();}

                    try{
                        resistanceCalibration = advertisedData[51] & 0xFF;
                    }catch (Exception e)
                    {e.printStackTrace();}

                    try{
                        calibrationKBytesArray[0] = advertisedData[52];
                        calibrationKBytesArray[1] = advertisedData[53];

                        // Signum 1 reads the bytes as unsigned, so 0xFF 0xFE gives 65534.
                        calibrationK =  new BigInteger(1, calibrationKBytesArray).intValue();
                    }
                    catch (Exception e)
                    {e.printStackTrace();}


                    try{
                        int msbCalibration = (advertisedData[55] & 0x80) >> 7;
                        if(msbCalibration == 1)
                        {
                            iscalibration = true;
                        }
                    }
                    catch (Exception e)
                    {e.printStackTrace();}

                    try{
                        versionPW = advertisedData[57];
                    }
                    catch (Exception e)
                    {e.printStackTrace();}

                    // One record is added per matching UUID, so two UUIDs give two records with
                    // identical decoded fields.
                    deviceBles.add(new deviceBle(TXID, new UUID(leastSigBits, mostSigBits),versionPW,getPMTLocationIdHex(advertisedData),chargingState,policy,resonnanceNum,resistanceCalibration,calibrationK,iscalibration,activeConfiguration,monitoredData,surface,spotNum, preTXID, showInPMTApp, techsupported, tempResetCounter));

                }
                length -= 16;
            }
            // length dropped by 16 for every block, matching or not, so what is left is the rest
            // of this structure. If that runs past the end, the walk stops instead of setting the
            // position beyond the limit, which would throw.
            if (length > buffer.remaining()) {
                break;
            }
            ((Buffer) buffer).position(buffer.position()+length);
        }
        return deviceBles;
    }

    /**
     * Masking gives 0 to 255, so each byte becomes exactly two lowercase digits: (byte) -1 gives
     * "ff".
     */
    public static String byteToHex(byte num) {
        return String.format("%02x",num & 0xff);
    }

    private static byte[] getMonitoringData(byte[] advertisedData)
    {
        byte[] monitoringData = null;

        if(advertisedData != null && advertisedData.length >= 62)
        {
            monitoringData = new byte[55];
            int monitoringDataIndex = 0;
            // Bytes 5 to 30 (26 of them) and then 33 to 61 (29) fill all 55 slots, skipping 31 and
            // 32.
            for(int i = 5; i < 31; i++)
            {
                monitoringData[monitoringDataIndex] = advertisedData[i];
                monitoringDataIndex++;
            }
            for(int j = 33; j < 62; j++)
            {
                monitoringData[monitoringDataIndex] = advertisedData[j];
                monitoringDataIndex++;
            }
        }

        return monitoringData;
    }

    /**
     * Null input gives the empty string; an array shorter than 18 bytes throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getPMTLocationIdHex(byte[] advertisedData){
        String PMTLocationIdHex = "";
        if (advertisedData != null) {
            PMTLocationIdHex = new String(byteToHex(advertisedData[15])+byteToHex(advertisedData[16])+byteToHex(advertisedData[17]));
        }

        return PMTLocationIdHex;
    }
}
