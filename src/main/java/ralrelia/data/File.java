/*
 * Loads a firmware image from a directory on external storage into memory and writes it block by
 * block to a GATT characteristic. The constructor reads the whole stream and treats the first 12
 * bytes as a header: the packet size comes from byte 6, the version from bytes 7-8 and a size from
 * bytes 9-11. sendOta writes the block that starts at offset, then advances offset and marks the
 * last block once the end is reached. updateOffset moves offset to a given packet index. Static
 * helpers list, open and create the storage directory.
 */
package ralrelia.data;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class File {
    /**
     * Mutable through setFilesDir. getByFileName, list and createFileDirectories read it at call
     * time.
     */
    public static String filesDir = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/PowermatOTA";
    byte firstFW;
    byte secondFW;
    int totalPackets;
    /**
     * 12 is the header length, so the payload starts at byte 12.
     */
    public int offset = 12;
    private boolean isLastBlock;
    private int fileSize;
    private int maxBlockSize = 182;
    private int fileBlockSize;
    private String firmwareVersion;
    private InputStream inputStream;
    private byte[] bytes;
    private int packetSize;
    private int packetSizeIndex = 6;

    public int getTotalPackets() {
        return this.totalPackets;
    }

    public boolean isLastBlock() {
        return isLastBlock;
    }

    private File(InputStream inputStream) throws IOException {
        this.inputStream = inputStream;
        // available() sizes the buffer, and one read fills it with the whole file.
        bytes = new byte[this.inputStream.available()];
        this.inputStream.read(bytes);
        packetSize = bytes[packetSizeIndex];
        byte fileFirmwareVersionFirst[] = new byte[1];
        byte fileFirmwareVersionSecond[] = new byte[1];
        byte fileSizeBytes[] = new byte[3];
        fileSizeBytes[0] = this.bytes[9];
        fileSizeBytes[1] = this.bytes[10];
        fileSizeBytes[2] = this.bytes[11];
        // The three bytes are read as a signed big-endian number, so {0x00, 0x10, 0x00} gives
        // 4096, and a set top bit gives a negative size.
        BigInteger fileSizeInByte = new BigInteger(fileSizeBytes);
        this.fileSize = fileSizeInByte.intValue();
        fileFirmwareVersionFirst[0] = bytes[7];
        this.firstFW = this.bytes[7];
        this.secondFW = this.bytes[8];
        fileFirmwareVersionSecond[0] = bytes[8];
        BigInteger fwFirst = new BigInteger(fileFirmwareVersionFirst);
        BigInteger fwSecond = new BigInteger(fileFirmwareVersionSecond);
        // Bytes 2 and 5 give "2.5". Each byte is signed, so 0x80 would print as -128.
        firmwareVersion = fwFirst.intValue() + "." + fwSecond.intValue();

        // Largest multiple of the packet size that fits in one block
        this.fileBlockSize = this.maxBlockSize / this.packetSize * this.packetSize;
        setPacketSize(packetSize);
        this.inputStream.read(bytes);
        // Rounds down and uses the starting offset of 12. For example, 1012 bytes with packetSize
        // 20 gives 1000 / 20 = 50.
        totalPackets = (bytes.length - this.offset) / (this.packetSize);
    }

    public int getOffset() {
        return this.offset;
    }

    public byte getFirstFW() {
        return this.firstFW;
    }

    public byte getSecondFW() {
        return this.secondFW;
    }

    public void setPacketSize(int packetsize) {
        this.packetSize = packetsize;
    }

    /**
     * Fixed base for updateOffset. Index 3 with packetSize 20 moves offset to 12 + 60 = 72.
     */
    private int offsetOriginal = 12;

    public void updateOffset(int index) {
        this.offset = offsetOriginal + packetSize * index;
    }


    public int getFileSize() {
        return fileSize;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public static String getFilesDir() {
        return filesDir;
    }

    public static void setFilesDir(String filesDir) {
        File.filesDir = filesDir;
    }

    public int getFileBlockSize() {
        return fileBlockSize;
    }

    public int getNumberOfBytes() {
        return bytes.length;
    }

    public void sendOta(BluetoothGatt mBluetoothGatt) {
        int blockLength;
        // A full block is fileBlockSize, which is 180 for packetSize 20. For example, with 1012
        // bytes and offset 912, 912 + 180 exceeds 1012, so only 100 bytes are sent.
        if (offset + fileBlockSize > bytes.length) {
            blockLength = bytes.length - offset;
        } else {
            blockLength = fileBlockSize;
        }
        if ((offset + blockLength) == bytes.length) {
            // Once set, this flag stays true for the life of the object; updateOffset does not
            // clear it.
            this.isLastBlock = true;
        }
        byte[] block = Arrays.copyOfRange(bytes, offset, offset + blockLength);
        if (this.isLastBlock) {
            Log.d("lastpacket: ", "last Packet Size: " + block.length);
        }
        BluetoothGattCharacteristic controlCharacteristic = mBluetoothGatt.getService(Statics.SPOTA_SERVICE_UUID).getCharacteristic(Statics.TX_UUID);
        controlCharacteristic.setValue(block);
        // With no-response writes, writeCharacteristic returns without waiting for the peripheral
        // to acknowledge.
        controlCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        boolean result = mBluetoothGatt.writeCharacteristic(controlCharacteristic);
        // Offset advances by the block length whether or not the write was accepted.
        offset = offset + block.length;
        Log.d("File: ", "writeCharacteristic: " + result);
    }

    public void close() {
        if (this.inputStream != null)
            try {
                this.inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
    }


    public static File getByFileName(String filename) throws IOException {
        // Opened before the try so a failing constructor closes the stream before rethrowing. On
        // success the stream stays open until close().
        InputStream is = new FileInputStream(filesDir + "/" + filename);
        try {
            return new File(is);
        } catch (IOException | RuntimeException e) {
            is.close();
            throw e;
        }
    }

    public static ArrayList<String> list() {
        java.io.File dir = new java.io.File(filesDir);
        java.io.File[] files = dir.listFiles();
        ArrayList<String> names = null;
        // listFiles gives null when the directory is missing or cannot be read, and the method
        // then returns null rather than an empty list.
        if (files == null) {
            names = null;
        } else {
            // sort by name
            Arrays.sort(files, new Comparator<java.io.File>() {
                @Override
                public int compare(java.io.File lhs, java.io.File rhs) {
                    // Paths share one directory, so comparing full paths ignoring case orders the
                    // files by name.
                    return lhs.getPath().compareToIgnoreCase(rhs.getPath());
                }
            });

            Log.d("Files", "Size: " + files.length);
            names = new ArrayList<>();
            for (int i = 0; i < files.length; i++) {
                Log.d("Files", "FileName:" + files[i].getName());
                names.add(files[i].getName());
            }
        }
        return names;
    }

    // If it cannot create the directories it return false
    public static boolean createFileDirectories(Context context) {
        java.io.File directory = new java.io.File(filesDir);
        // Returns true for any existing path, or when mkdirs creates the whole chain.
        if (directory.exists()) return true;
        if (directory.mkdirs()) return true;
        else return false;
    }

}
