/*
 * Maps numeric return codes from the provisioning service to named constants, with a reverse
 * lookup by number built once in a static map.
 */
package com.pelsavio.ds.xdr.provision.model;

import java.util.HashMap;
import java.util.Map;

public enum UicReturnCode {
    OK(0),
    SERVER_COMMON_ERROR (1001),
    DATABASE_ERROR(1002),
    INVALID_PARAMETERS(1003),
    INTERNAL_QUEUE_SERVICE_ERROR(1004),
    AUTHN_SERVICE_ERROR(1005),
    GET_PRODUCT_SERVICE_URL_ERROR(1006),
    DS_PROVISION_API_ERROR(1007),
    INVALID_TOKEN(6001),
    TOKEN_ALREADY_REGISTERED(6002),
    INVALID_PRODUCT_ID(6003),
    REQUEST_DEVICE_NOT_EXIST(6006),
    INVALID_PRODUCT_DEVICE_ID(6007),
    DEVICE_IS_NOT_MANAGER(6010),
    REQUIRE_DS_PROVISION_AC_FIELD(6015),
    INVALID_DS_PROVISION_AC_FORMAT(6016);

    private Integer value;
    /**
     * Filled by the static block below, which runs after every constant is built, so the loop sees
     * all sixteen codes.
     */
    private static Map<Integer, UicReturnCode> map = new HashMap<Integer, UicReturnCode>();

    static {
        for (UicReturnCode code : UicReturnCode.values()) {
            map.put(code.value, code);
        }
    }

    private UicReturnCode(int value) {
        this.value = value;
    }

    /**
     * Overloads the built-in valueOf(String) with a numeric lookup: valueOf(6002) gives
     * TOKEN_ALREADY_REGISTERED, while an unlisted code or null gives null.
     */
    public static UicReturnCode valueOf(Integer code) {
        return map.get(code);
    }

    public Integer getValue() {
        return this.value;
    }
}
