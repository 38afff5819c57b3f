/*
 * Returns a new DemoModeDB as the IDemoMode on each call; nothing is cached or shared.
 */
package com.pelsavio.ds.events.api;

import com.pelsavio.ds.events.db.DemoModeDB;

/**
 * Creates IDemoMode instances
 */
public class DemoModeFactory {
    public static IDemoMode getDemoMode() {
        return new DemoModeDB();
    }
}
