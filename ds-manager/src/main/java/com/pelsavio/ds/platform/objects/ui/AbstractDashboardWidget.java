package com.pelsavio.ds.platform.objects.ui;

import java.util.Locale;
import java.util.Map;

import com.dranotix.commoncore.resources.ResourceManager;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

/**
 * Base of a dashboard widget. The dashboard creates one instance per shown widget (through the
 * no-argument constructor of the registered class), calls
 * {@link #init(Namespace, Locale, ResourceManager, int, int, Map)} and later {@link #load()}, which
 * runs {@link #onLoad()} with a tenant connection open ({@link #getConnection()}).
 * <p>
 * The parameter map is the dashboard's shared, read-only map; its entry "context" (an
 * {@link ILimitedContext}) is the context the connection is opened in.
 */
public abstract class AbstractDashboardWidget {

    /** Parameter that holds the context of the user the dashboard is shown to. */
    public static final String PARAMETER_CONTEXT = "context";

    /** Resource manager of the widget's namespace in the user's locale. */
    protected ResourceManager rm;
    /** The user's locale. */
    protected Locale locale;
    /** The namespace the widget was registered in. */
    protected Namespace namespace;
    /** Size of the widget's content area in pixels. */
    protected int innerContentHeight;
    protected int innerContentWidth;

    private Map<String, Object> parameters;
    private ILimitedContext widgetContext;
    private TNConnection connection;
    private boolean loaded;

    /**
     * Called once by the dashboard before the widget is shown. Stores the arguments, then calls
     * {@link #init(Map)} with the parameters.
     */
    public void init(Namespace namespace, Locale locale, ResourceManager rm, int innerContentHeight,
            int innerContentWidth, Map<String, Object> parameters) {
        this.namespace = namespace;
        this.locale = locale;
        this.rm = rm;
        this.innerContentHeight = innerContentHeight;
        this.innerContentWidth = innerContentWidth;
        this.parameters = parameters;
        Object c = parameters == null ? null : parameters.get(PARAMETER_CONTEXT);
        this.widgetContext = c instanceof ILimitedContext ? (ILimitedContext) c : null;
        init(parameters);
    }

    /**
     * Reads the dashboard parameters. The default does nothing.
     */
    public void init(Map<String, Object> parameters) {
    }

    /**
     * Computes the widget's data: opens a connection in the dashboard's context, runs
     * {@link #onLoad()} and closes the connection again.
     */
    public void load() throws Exception {
        if (widgetContext == null) {
            onLoad();
            loaded = true;
            return;
        }
        if (connection != null) {
            onLoad();
            loaded = true;
            return;
        }
        connection = widgetContext.beginConnection();
        try {
            onLoad();
            loaded = true;
        } finally {
            TNConnection c = connection;
            connection = null;
            widgetContext.close(c);
        }
    }

    /**
     * Computes the widget's data. Runs within {@link #load()}.
     */
    protected abstract void onLoad() throws Exception;

    /**
     * The connection open while {@link #onLoad()} runs. Outside of it (or without a context) a
     * connection is opened on first use and stays open until {@link #close()}.
     */
    protected TNConnection getConnection() {
        if (connection == null) {
            if (widgetContext == null) {
                throw new IllegalStateException("The widget has no context to open a connection in");
            }
            try {
                connection = widgetContext.beginConnection();
            } catch (java.sql.SQLException e) {
                throw new IllegalStateException("Unable to open a connection for the widget", e);
            }
        }
        return connection;
    }

    /**
     * Closes a connection opened by {@link #getConnection()} outside of {@link #load()}.
     */
    public void close() {
        if (connection != null && widgetContext != null) {
            TNConnection c = connection;
            connection = null;
            widgetContext.close(c);
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public Namespace getNamespace() {
        return namespace;
    }

    public Locale getLocale() {
        return locale;
    }

    public ResourceManager getResourceManager() {
        return rm;
    }

    /** The height in pixels that the widget's content may fill. */
    public int getAvailableHeight() {
        return innerContentHeight;
    }

    /** The width in pixels that the widget's content may fill. */
    public int getAvailableWidth() {
        return innerContentWidth;
    }

    /** The dashboard parameters given to init (read-only), or null before init. */
    protected Map<String, Object> getParameters() {
        return parameters;
    }
}
