package com.pelsavio.manager.core.util.mcp;

/**
 * Values of management console message items that give a product status or a traffic direction.
 */
public enum MessageSLFID {
    STATUS_PRODUCT_ACTIVE(1),
    STATUS_PRODUCT_INACTIVE(2),
    STATUS_ABNORMAL(3),
    SLF_DIRECTION_UNKNOWN(0),
    SLF_DIRECTION_INCOMING(1),
    SLF_DIRECTION_OUTGOING(2);

    private final int code;

    MessageSLFID(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
