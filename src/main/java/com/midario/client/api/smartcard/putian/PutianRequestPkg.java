/*
 * Assembles a complete request: the header bytes followed by APDU payload bytes. Commands 0, 1 and
 * 2 select reset, info and APDU requests, and the payload starts empty.
 */
package com.midario.client.api.smartcard.putian;

import java.io.IOException;

public final class PutianRequestPkg {
    private PutianRequestHead req_head;
    private byte[] apdu_data;
    public static final short CMD_SSC_RESET = 0;
    public static final short CMD_SSC_INFO = 1;
    public static final short CMD_SSC_APDU = 2;

    public PutianRequestPkg(int serial, int command) {
        this.req_head = new PutianRequestHead();
        this.req_head.setSerial((short)serial);
        this.req_head.setCommand((short)command);
        this.apdu_data = new byte[0];
    }

    public byte[] toByteArray() throws IOException {
        byte[] head = this.req_head.toByteArray();
        // The package is the header followed by the payload, so its length equals the header's
        // data length field.
        byte[] pkg_data = new byte[head.length + this.apdu_data.length];
        System.arraycopy(head, 0, pkg_data, 0, head.length);
        System.arraycopy(this.apdu_data, 0, pkg_data, head.length, this.apdu_data.length);
        return pkg_data;
    }

    public void setApduData(byte[] data) {
        this.apdu_data = data;
        // The length includes the 8 header bytes, e.g. a 5-byte APDU gives length 13 and a 13-byte
        // package.
        this.req_head.setDataLength((short)(this.apdu_data.length + 8));
    }
}
