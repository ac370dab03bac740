/*
 * Parses a reply into its header, an ApduResponse from the payload and a copy of the raw bytes,
 * and maps result codes to message text. Parse errors are logged rather than thrown, so getResult
 * reports RESULT_NO_RESPONSE when the header is missing or its flag does not match.
 */
package com.midario.client.api.smartcard.putian;

import com.midario.client.api.cmcpa.ApduResponse;
import com.midario.client.log.LogManager;

public final class PutianResponsePkg {
    private byte[] raw_data;
    private PutianResponseHead resp_head;
    private ApduResponse apdu_resp;
    public static final short RESULT_SUCCESS = 0;
    public static final short RESULT_FAIL_BAD_COMMAND = 1;
    public static final short RESULT_FAIL_TIME_OUT = 2;
    public static final short RESULT_FAIL_OTHERS = 3;
    public static final short RESULT_NO_RESPONSE = -1;

    public PutianResponsePkg() {
        this.raw_data = null;
        this.resp_head = null;
        this.apdu_resp = null;
    }

    public void fromByteArray(byte[] data) {
        this.raw_data = null;
        this.apdu_resp = null;
        try {
            // The header is assigned before parsing, so a failed parse leaves a zeroed header
            // whose flag does not match, and getResult then returns -1.
            this.resp_head = new PutianResponseHead();
            this.resp_head.fromByteArray(data);
            // The payload is the data length minus the 8 header bytes, e.g. length 14 gives 6
            // bytes taken from offsets 8 to 13; a length below 8 makes the array size negative and
            // throws.
            byte[] apdu_resp_data = new byte[this.resp_head.getDataLength() - 8];
            System.arraycopy(data, 8, apdu_resp_data, 0, apdu_resp_data.length);
            this.apdu_resp = new ApduResponse();
            this.apdu_resp.fromByteArray(apdu_resp_data);
            // The raw copy keeps only the first data-length bytes and drops any trailing bytes.
            this.raw_data = new byte[this.resp_head.getDataLength()];
            System.arraycopy(data, 0, this.raw_data, 0, this.resp_head.getDataLength());
        } catch (Exception ex) {
            LogManager.error("PTRP", "fromByteArray() error: " + ex.getMessage() + ", " + ex);
        }

    }

    public short getResult() {
        return this.resp_head != null && this.resp_head.getFlag() == PutianResponseHead.RESPONSE_FLAG ? this.resp_head.getResult() : RESULT_NO_RESPONSE;
    }

    public byte[] getRawData() {
        return this.raw_data;
    }

    public ApduResponse getApduResp() {
        return this.apdu_resp;
    }

    public String errorMsg() {
        return getResultMsg(this.getResult());
    }

    public static String getResultMsg(short result) {
        // Any code not listed below gets the default text for an unknown result.
        String msg = "未知结果。";
        switch(result) {
        case RESULT_NO_RESPONSE:
            msg = "没有响应。";
            break;
        case RESULT_SUCCESS:
            msg = "成功。";
            break;
        case RESULT_FAIL_BAD_COMMAND:
            msg = "非法命令。";
            break;
        case RESULT_FAIL_TIME_OUT:
            msg = "超时。";
            break;
        case RESULT_FAIL_OTHERS:
            msg = "其他原因。";
        }

        return msg;
    }
}
