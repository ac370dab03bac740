/*
 * Wraps the raw bytes of a card command response, whose last two bytes are the status word, and
 * maps that status to a message. fromByteArray must be called first: it sets the only state,
 * resp_data, which every other instance method reads. The status constants are signed shorts,
 * compared against getStatusCode's result.
 */
package com.midario.client.api.cmcpa;

public final class ApduResponse {
    public static final short RSP_STATUS_SUCCESS = -28672;
    public static final short RSP_STATUS_FILE_NOT_FOUND = 27266;
    public static final short RSP_STATUS_RECORD_NOT_FOUND = 27267;
    public static final short RSP_STATUS_KEY_NOT_FOUND = 27272;
    /**
     * Shares its value with RSP_STATUS_FILE_NOT_FOUND, just as RSP_STATUS_SD_CARD_LOCKED shares
     * RSP_STATUS_RECORD_NOT_FOUND's value, so getStatusMsg reports those codes with the file and
     * record messages.
     */
    public static final short RSP_STATUS_REF_DATA_NOT_FOUND = 27266;
    public static final short RSP_STATUS_COMMAND_NOT_CONSISTENT_WITH_FILE = 27009;
    public static final short RSP_STATUS_NOT_SATISFIED_WITH_SECURITY_CONDITION = 27010;
    public static final short RSP_STATUS_NOT_SATISFIED_WITH_USE_CONDITION = 27013;
    public static final short RSP_STATUS_NOT_SATISFIED_WITH_COMMAND_CONDITION = 27014;
    public static final short RSP_STATUS_SECURE_MESSAGE_INCORRECT = 27016;
    public static final short RSP_STATUS_PIN_FAILED_0 = 27648;
    public static final short RSP_STATUS_PIN_FAILED_00 = 25536;
    public static final short RSP_STATUS_PIN_FAILED_1 = 27649;
    public static final short RSP_STATUS_PIN_FAILED_01 = 25537;
    public static final short RSP_STATUS_PIN_FAILED_2 = 27650;
    public static final short RSP_STATUS_PIN_FAILED_02 = 25538;
    public static final short RSP_STATUS_SD_CARD_LOCKED = 27267;
    public static final short RSP_STATUS_BAD_PARAM = 27392;
    public static final short RSP_STATUS_RECORD_NOT_INITIAL = 27273;
    public static final short RSP_STATUS_P1P2_ERROR = 27270;
    public static final short RSP_STATUS_LC_LENGTH_ERROR = 26368;
    public static final short RSP_STATUS_CLA_ERROR = 27904;
    private byte[] resp_data = null;

    /**
     * A null input becomes two zero bytes, giving status code 0, an empty body and the
     * unknown-status message. A non-null array is stored by reference, and later changes to it
     * show through every getter.
     */
    public void fromByteArray(byte[] data) {
        this.resp_data = null;
        if(data == null) {
            this.resp_data = new byte[2];
        } else {
            this.resp_data = data;
        }

    }

    public byte[] getRespData() {
        return this.resp_data;
    }

    /**
     * Returns a copy of everything before the two status bytes. It needs at least two bytes: a
     * shorter array gives a negative length and throws.
     */
    public byte[] getRespBody() {
        byte[] body = new byte[this.resp_data.length - 2];
        System.arraycopy(this.resp_data, 0, body, 0, body.length);
        return body;
    }

    public byte getSW1() {
        return this.resp_data[this.resp_data.length - 2];
    }

    public byte getSW2() {
        return this.resp_data[this.resp_data.length - 1];
    }

    public short getStatusCode() {
        int sw1 = this.getSW1();
        int sw2 = this.getSW2();
        // Each byte is masked with 255 before combining because Java bytes sign-extend. For
        // example, SW1 0x6A and SW2 0x82 give 106*256+130 = 27266, RSP_STATUS_FILE_NOT_FOUND.
        // Without the mask, 0x82 would widen to -126, and the OR would set every high bit.
        return (short)((sw1 & 255) << 8 | sw2 & 255);
    }

    public String statusMsg() {
        return getStatusMsg(this.getStatusCode());
    }

    /**
     * Codes without a case, such as the PIN and locked statuses, keep the default message set
     * before the switch.
     */
    public static String getStatusMsg(short sw) {
        String statusMsg = "未知状态。";
        switch(sw) {
            case RSP_STATUS_SUCCESS:
                statusMsg = "命令执行成功。";
                break;
            case RSP_STATUS_LC_LENGTH_ERROR:
                statusMsg = "Lc长度错误。";
                break;
            case RSP_STATUS_COMMAND_NOT_CONSISTENT_WITH_FILE:
                statusMsg = "命令与文件格式不相容。";
                break;
            case RSP_STATUS_NOT_SATISFIED_WITH_SECURITY_CONDITION:
                statusMsg = "安全条件不满足。";
                break;
            case RSP_STATUS_NOT_SATISFIED_WITH_USE_CONDITION:
                statusMsg = "使用条件不满足。";
                break;
            case RSP_STATUS_NOT_SATISFIED_WITH_COMMAND_CONDITION:
                statusMsg = "不满足命令执行的条件(非当前EF)。";
                break;
            case RSP_STATUS_SECURE_MESSAGE_INCORRECT:
                statusMsg = "安全报文不正确。";
                break;
            case RSP_STATUS_FILE_NOT_FOUND:
                statusMsg = "文件未找到。";
                break;
            case RSP_STATUS_RECORD_NOT_FOUND:
                statusMsg = "记录未找到。";
                break;
            case RSP_STATUS_P1P2_ERROR:
                statusMsg = "P1/P2错误。";
                break;
            case RSP_STATUS_KEY_NOT_FOUND:
                statusMsg = "未找到密钥。";
                break;
            case RSP_STATUS_RECORD_NOT_INITIAL:
                statusMsg = "记录内容没有初始化。";
                break;
            case RSP_STATUS_BAD_PARAM:
                statusMsg = "参数错误(偏移地址超出了EF)。";
                break;
            case RSP_STATUS_CLA_ERROR:
                statusMsg = "CLA字节错。";
        }

        return statusMsg;
    }
}
