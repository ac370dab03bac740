/*
 * Parses the first 8 bytes of a reply as four big-endian shorts: data length, flag, serial and
 * result. PutianResponsePkg compares the flag with RESPONSE_FLAG before it trusts the result.
 */
package com.midario.client.api.smartcard.putian;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

class PutianResponseHead {
    private short data_length;
    private short flag;
    private short serial;
    private short result;
    static final short RESPONSE_FLAG = -21421;

    public PutianResponseHead() {
        this.data_length = 0;
        this.flag = 0;
        this.serial = 0;
        this.result = 0;
    }

    /**
     * Input shorter than 8 bytes makes readShort throw EOFException, and any bytes after the first
     * 8 are ignored.
     */
    public void fromByteArray(byte[] data) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);
        this.data_length = dis.readShort();
        this.flag = dis.readShort();
        this.serial = dis.readShort();
        this.result = dis.readShort();
        dis.close();
        bis.close();
    }

    public short getDataLength() {
        return this.data_length;
    }

    public short getFlag() {
        return this.flag;
    }

    public short getSerial() {
        return this.serial;
    }

    public short getResult() {
        return this.result;
    }
}
