/*
 * Holds the shared maximum name length in a class that cannot be instantiated.
 */
package com.pelsavio.ds.connector.common.util;

public class ConnectorValidationUtilities
{
    public final static int MAX_NAME_LENGTH = 254;

    private ConnectorValidationUtilities()
    {
    }
}
