package com.dranotix.commoncore.detectionengine;

import java.io.Serializable;

/**
 * The result a rule's condition expects of its detection expression: null, not null, or a
 * boolean. With none set, the condition holds for true (or any value that is not null and not a
 * boolean).
 */
public class ExpectedResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private Boolean expectNull = null;
    private Boolean expectBoolean = null;

    /** TRUE: expects null; FALSE: expects a value; null: the boolean expectation applies. */
    public Boolean getExpectNull() {
        return expectNull;
    }

    public void setExpectNull() {
        expectNull = Boolean.TRUE;
        expectBoolean = null;
    }

    public void setExpectNotNull() {
        expectNull = Boolean.FALSE;
        expectBoolean = null;
    }

    /** The boolean expected; null when none. */
    public Boolean getExpectBoolean() {
        return expectBoolean;
    }

    public void setExpectBoolean(Boolean expectBoolean) {
        this.expectBoolean = expectBoolean;
        if (expectBoolean != null) {
            expectNull = null;
        }
    }

    /** True when the value satisfies the expectation. */
    public boolean matches(Object value) {
        if (expectNull != null) {
            return expectNull ? value == null : value != null;
        }
        if (expectBoolean == null) {
            return value instanceof Boolean ? (Boolean) value : value != null;
        }
        if (value == null) {
            return false;
        }
        Boolean actual = value instanceof Boolean ? (Boolean) value : Boolean.valueOf(String.valueOf(value).trim());
        return expectBoolean.equals(actual);
    }
}
