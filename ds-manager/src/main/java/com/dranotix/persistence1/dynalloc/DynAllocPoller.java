/*
 * Runs each registered allocator's reviewSituation in turn on one daemon thread, sleeping a fixed
 * time between passes until stopped. Allocators sit in a concurrent map under caller-chosen keys,
 * so they can be added or removed while the thread runs. A shared instance can be kept in the
 * static field.
 */
package com.dranotix.persistence1.dynalloc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DynAllocPoller implements Runnable {
    protected static final Log  log             = LogFactory.getLog(DynAllocPoller.class);
    private static DynAllocPoller _instance = null;

    private Map<String, DynAllocAllocator> _allocators = new ConcurrentHashMap<String, DynAllocAllocator>();
    private volatile boolean    _quit;
    private int                 _sleepTimeMs;
    private Thread              _thread ;
    
    public static DynAllocPoller getInstance()
    {
        return _instance;
    }
    
    public static void setInstance(DynAllocPoller instance)
    {
        _instance = instance;
    }

    public DynAllocPoller(int sleepTimeMs) {
        _sleepTimeMs = sleepTimeMs;
        _quit = false;
    }
    
    public void addAllocator(String key, DynAllocAllocator allocator) {
        _allocators.put(key, allocator);
    }
    
    public void removeAllocator(String key) {
        _allocators.remove(key);
    }

    /**
     * A second start while a thread reference is held does nothing.
     */
    public void startPoller() {
        if (_thread != null) {
            return;
        }
        
        _quit = false;
        _thread = new Thread(this);
        _thread.setName("DynAllocPoller");
        _thread.setDaemon(true);
        _thread.start();
    }
    
    public void stopPoller() throws Exception {
        _quit = true;
        if (_thread == null) {
            return;
        }
        
        // Waits five sleep periods, at least one second: a 100 ms sleep gives 1000 ms, 400 ms
        // gives 2000 ms; a thread still alive keeps its reference and an exception is thrown.
        int waitTime = _sleepTimeMs * 5;
        if (waitTime < 1000) {
            waitTime = 1000;  // don't join less than a second
        }
        _thread.join(waitTime);
        if (_thread.isAlive()) {
            throw new Exception("Thread DynAllocPoller did not exit");
        }
        _thread = null;
    }
    
    public boolean isRunning() {
        if (_thread == null) {
            return false;
        }
        return _thread.isAlive();
    }

    public void runOnce() {
        log.debug("Polling " + _allocators.size() + " allocators...");
        
        for (DynAllocAllocator allocator : _allocators.values()) {
            allocator.reviewSituation();
        }
    }
    
    @Override
    public void run() {
        log.debug("Starting DynAllocPoller thread...");
        while (!_quit) {
            // Any Throwable is logged and the loop goes on, but one allocator's exception skips
            // the rest of that pass.
            try {
                runOnce();

            } catch (Throwable t) {
                log.error("Exception in DynAllocPoller", t);
            } finally {
                try {
                    // Sleeping in finally keeps a failing pass from looping without pause; _quit
                    // is checked only after the sleep, so stopping can take one sleep plus one
                    // pass.
                    Thread.sleep(_sleepTimeMs);
                } catch (InterruptedException ex) {
                    // ignored, the loop checks _quit
                }
            }
        }
        
        log.debug("Stopped DynAllocPoller thread");
    }
}
