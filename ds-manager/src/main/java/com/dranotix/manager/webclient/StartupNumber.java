/*
 * Returns a number drawn once, on the first call, from 1000000 to 1999999, and reuses it
 * afterwards.
 */
package com.dranotix.manager.webclient;

public class StartupNumber
{
    private static int startupNumber = -1;

    public static int get()
    {
        if (startupNumber > 0)
        {
            return startupNumber;
        }
        startupNumber = 1000000 + (int) (Math.random() * 1000000);
        return startupNumber;
    }
}
