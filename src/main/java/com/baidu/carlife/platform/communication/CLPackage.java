/*
 * Package with header fields (type, service, dataId, dataType) and a payload buffer whose used
 * length dataLen may be shorter than the buffer, so one buffer can be refilled in place. The
 * String form of setData stores UTF-8 bytes with the CMD data type, and the byte form stores the
 * DATA type. writeObject and readObject serialise the header the default way, then the length,
 * then only the used bytes. On reading, the buffer gets exactly that length.
 */
package com.baidu.carlife.platform.communication;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The unit written and read on the host's socket. Only the payload bytes in use are serialised.
 */
public class CLPackage implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Largest payload: a page of a list or a chunk of a song.
     */
    public static final int MAX_DATA_SIZE = 1024 * 1024;

    public int type = CLConstants.CLPACKAGE_DEFAULT_VALUE;
    public int service = CLConstants.CLPACKAGE_DEFAULT_VALUE;
    public long dataId = CLConstants.CLPACKAGE_DEFAULT_VALUE;
    private int dataType = CLConstants.CLPACKAGE_DEFAULT_VALUE;
    /**
     * Transient because writeObject writes them by hand; if they were serialised by default, the
     * whole buffer would go out, up to 1048576 bytes for a largest package.
     */
    private transient int dataLen = 0;
    private transient byte[] data = new byte[0];

    /**
     * A package whose buffer already has the maximum size, to be filled in place.
     */
    public static CLPackage getLargestPackage() {
        CLPackage clp = new CLPackage();
        // 1048576 bytes, so any setData up to MAX_DATA_SIZE reuses this buffer without allocating.
        clp.data = new byte[MAX_DATA_SIZE];
        return clp;
    }

    public void setData(String data) throws IllegalArgumentException {
        if (data == null) {
            throw new IllegalArgumentException("null data");
        }
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        setData(bytes, bytes.length, CLConstants.CLPACKAGE_DATA_TYPE_CMD);
    }

    public void setData(byte[] data, int len) throws IllegalArgumentException {
        setData(data, len, CLConstants.CLPACKAGE_DATA_TYPE_DATA);
    }

    private void setData(byte[] data, int len, int dataType) throws IllegalArgumentException {
        // len may be 0, which gives an empty payload; it must fit both the source array and
        // MAX_DATA_SIZE.
        if (data == null || len < 0 || len > data.length || len > MAX_DATA_SIZE) {
            throw new IllegalArgumentException("bad data, len " + len);
        }
        // The buffer only grows. After a 5-byte and then a 3-byte setData, it still holds 5 bytes,
        // but dataLen is 3, and both getters and writeObject use only those 3.
        if (this.data.length < len) {
            this.data = new byte[len];
        }
        System.arraycopy(data, 0, this.data, 0, len);
        this.dataLen = len;
        this.dataType = dataType;
    }

    public String getDataInString() {
        return new String(data, 0, dataLen, StandardCharsets.UTF_8);
    }

    /**
     * A copy of the payload's bytes.
     */
    public byte[] getData() {
        return Arrays.copyOf(data, dataLen);
    }

    public int getDataType() {
        return dataType;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeInt(dataLen);
        out.write(data, 0, dataLen);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Reads in the same order writeObject writes: default fields, then the int length, then
        // that many bytes.
        dataLen = in.readInt();
        data = new byte[dataLen];
        in.readFully(data);
    }
}
