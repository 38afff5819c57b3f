package com.dranotix.manager.core;

import com.dranotix.manager.core.util.FolderUtilities;
import com.pelsavio.ds.platform.objects.mt.DSMLog;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.FileHandler;
import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The debug logging that an administrator turns on for diagnostics (the debug logging wizard):
 * which areas log at debug level, into which files (size and count limits), for how long, and
 * optionally for one tenant only. The options live on the constants, shared by the whole process;
 * {@link #updateLoggingConfig()} applies them.
 */
public class DebugLoggingConfigCache
{
    private static final Log log = LogFactory.getLog(DebugLoggingConfigCache.class);

    /** The areas whose debug logging can be turned on, by the logger (package) of each. */
    public enum LogOption
    {
        AGENT_COMMUNICATION("com.pelsavio.ds.comms"),
        DATABASE("com.dranotix.persistence1"),
        JOBS("com.dranotix.manager.core.scheduler"),
        SECURITY("com.dranotix.manager.core.security"),
        WEB_SERVICES("com.pelsavio.ds.api"),
        EVENTS("com.pelsavio.ds.events"),
        /** The application control console pages: serves their source maps. */
        APPCONTROL_SPA(null);

        private final String loggerName;
        private volatile boolean checked;

        LogOption(String loggerName)
        {
            this.loggerName = loggerName;
        }

        public String getLoggerName()
        {
            return loggerName;
        }

        public boolean isChecked()
        {
            return checked;
        }

        public void setChecked(boolean checked)
        {
            this.checked = checked;
        }
    }

    /** The limits of the debug log files. */
    public enum FileOption
    {
        /** The size in MB at which the debug log moves on to its next file. */
        MAX_FILE_SIZE_MB(10),
        /** How many debug log files are kept. */
        MAX_FILE_COUNT(5);

        private volatile int max;

        FileOption(int max)
        {
            this.max = max;
        }

        public int getMax()
        {
            return max;
        }

        /** A value below 1 keeps the current limit. */
        public void setMax(int max)
        {
            if (max > 0)
            {
                this.max = max;
            }
        }
    }

    /** The loggers that the global switch turns to debug level. */
    private static final String[] GLOBAL_LOGGERS = { "com.dranotix", "com.pelsavio" };

    private static final DebugLoggingConfigCache instance = new DebugLoggingConfigCache();

    private volatile boolean globalDebugLogEnabled;
    /** Minutes after which debug logging turns itself off; 0 for never. */
    private volatile int timeout;
    /** The tenant whose work is logged; 0 or less for all tenants. */
    private volatile int tenantId;
    private volatile UserContext userContext;

    private final List<Logger> debugLoggers = new ArrayList<Logger>();
    private FileHandler fileHandler;
    private Timer timer;

    public static DebugLoggingConfigCache getInstance()
    {
        return instance;
    }

    public boolean getGlobalDebugLogEnabled()
    {
        return globalDebugLogEnabled;
    }

    public void setGlobalDebugLogEnabled(boolean globalDebugLogEnabled)
    {
        this.globalDebugLogEnabled = globalDebugLogEnabled;
    }

    public boolean getAppcontrolSPADebugEnabled()
    {
        return LogOption.APPCONTROL_SPA.isChecked();
    }

    public int getTimeout()
    {
        return timeout;
    }

    public void setTimeout(int timeout)
    {
        this.timeout = Math.max(0, timeout);
    }

    public int getTenantId()
    {
        return tenantId;
    }

    public void setTenantId(int tenantId)
    {
        this.tenantId = tenantId;
    }

    /** The administrator who turned debug logging on. */
    public UserContext getUserContext()
    {
        return userContext;
    }

    public void setUserContext(UserContext userContext)
    {
        this.userContext = userContext;
    }

    /**
     * What the status bar shows: 1 while the global debug logging runs, 2 while only some areas
     * log at debug level, 0 otherwise.
     */
    public int checkDebugLogging()
    {
        synchronized (debugLoggers)
        {
            if (globalDebugLogEnabled && fileHandler != null)
            {
                return 1;
            }
            return debugLoggers.isEmpty() ? 0 : 2;
        }
    }

    /**
     * Applies the options: the checked areas (all of the manager's when the global switch is on)
     * log at debug level into the debug log files, restricted to the chosen tenant, until the
     * timeout ends it.
     */
    public void updateLoggingConfig()
    {
        synchronized (debugLoggers)
        {
            stopDebugLogging();
            List<String> names = new ArrayList<String>();
            if (globalDebugLogEnabled)
            {
                for (String name : GLOBAL_LOGGERS)
                {
                    names.add(name);
                }
            }
            for (LogOption option : LogOption.values())
            {
                if (option.isChecked() && option.getLoggerName() != null && !names.contains(option.getLoggerName())
                        && !(globalDebugLogEnabled && underGlobalLogger(option.getLoggerName())))
                {
                    names.add(option.getLoggerName());
                }
            }
            if (names.isEmpty())
            {
                return;
            }
            try
            {
                File folder = new File(FolderUtilities.getRootFolder(), "logs");
                folder.mkdirs();
                fileHandler = new FileHandler(new File(folder, "debug%g.log").getPath(),
                        FileOption.MAX_FILE_SIZE_MB.getMax() * 1024 * 1024, FileOption.MAX_FILE_COUNT.getMax(), true);
                fileHandler.setFormatter(new SimpleFormatter());
                fileHandler.setLevel(Level.ALL);
                final int tenant = tenantId;
                if (tenant > 0)
                {
                    fileHandler.setFilter(new Filter()
                    {
                        @Override
                        public boolean isLoggable(java.util.logging.LogRecord record)
                        {
                            ILimitedContext context = DSMLog.getLogContext();
                            return context == null || context.getTenantInfo() == null
                                    || context.getTenantInfo().getID().intValue() == tenant;
                        }
                    });
                }
            }
            catch (IOException e)
            {
                log.error("Unable to open the debug log files", e);
                fileHandler = null;
            }
            for (String name : names)
            {
                Logger logger = Logger.getLogger(name);
                logger.setLevel(Level.FINEST);
                if (fileHandler != null)
                {
                    logger.addHandler(fileHandler);
                }
                debugLoggers.add(logger);
            }
            log.info("Debug logging on for " + names + (timeout > 0 ? " for " + timeout + " minutes" : ""));
            if (timeout > 0)
            {
                final Timer scheduled = new Timer("DebugLoggingTimeout", true);
                timer = scheduled;
                scheduled.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        synchronized (debugLoggers)
                        {
                            if (timer == scheduled)
                            {
                                turnOff();
                            }
                        }
                    }
                }, timeout * 60L * 1000L);
            }
        }
    }

    /** The timeout has passed: every option goes off. */
    void turnOff()
    {
        globalDebugLogEnabled = false;
        for (LogOption option : LogOption.values())
        {
            option.setChecked(false);
        }
        synchronized (debugLoggers)
        {
            stopDebugLogging();
        }
        log.info("Debug logging timed out and is off");
    }

    private static boolean underGlobalLogger(String name)
    {
        for (String root : GLOBAL_LOGGERS)
        {
            if (name.startsWith(root + "."))
            {
                return true;
            }
        }
        return false;
    }

    private void stopDebugLogging()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
        for (Logger logger : debugLoggers)
        {
            logger.setLevel(null);
            if (fileHandler != null)
            {
                logger.removeHandler(fileHandler);
            }
        }
        debugLoggers.clear();
        if (fileHandler != null)
        {
            fileHandler.close();
            fileHandler = null;
        }
    }
}
