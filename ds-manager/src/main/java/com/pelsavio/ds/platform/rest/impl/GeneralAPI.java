/*
 * Reports the REST API version as a string, built from the integer constant.
 */
package com.pelsavio.ds.platform.rest.impl;

import com.pelsavio.ds.platform.rest.api.IGeneralAPI;

public class GeneralAPI implements IGeneralAPI {
    public static final int API_VERSION = 4;

    @Override
    public String getApiVersion() {
        return String.valueOf(API_VERSION);

    }

}
