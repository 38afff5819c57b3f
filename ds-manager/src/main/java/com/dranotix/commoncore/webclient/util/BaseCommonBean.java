package com.dranotix.commoncore.webclient.util;

import com.dranotix.commoncore.general.IParameters;
import com.dranotix.commoncore.resources.ResourceManager;

import java.util.List;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;

/**
 * The model behind a screen or RPC: it reads the request's parameters, does the work and leaves
 * what the page shows in its own fields. The servlet calls init, then the model's own processing,
 * then dispatches to the page with the model as the "model" request attribute.
 */
public abstract class BaseCommonBean implements IParameters {

    // Public: the pages and the screens' helper threads and RPCs read them directly.
    public AdvancedHttpServletRequest request;
    public HttpServletResponse response;
    public ServletContext servletContext;
    /** The strings of the model's own namespace. */
    public ResourceManager rm;
    /** The strings of the core. */
    public ResourceManager coreRM;
    public Locale locale = Locale.getDefault();

    public void init(AdvancedHttpServletRequest request, HttpServletResponse response, ServletContext servletContext,
            ResourceManager rm, ResourceManager coreRM, Locale locale) {
        this.request = request;
        this.response = response;
        this.servletContext = servletContext;
        this.rm = rm;
        this.coreRM = coreRM;
        if (locale != null) {
            this.locale = locale;
        }
    }

    /**
     * Does the model's work for the request (after init).
     *
     * @return true when the servlet is to show the model's page, false when the model wrote the
     *         response itself
     */
    public abstract boolean processRequest() throws ModelException, AuthenticationException;

    @Override
    public String getParameterAsString(String name) {
        return request.getParameterAsString(name);
    }

    public String getParameterAsStringNoTrim(String name) {
        return request.getParameterAsStringNoTrim(name);
    }

    @Override
    public boolean getParameterAsBoolean(String name) {
        return request.getParameterAsBoolean(name);
    }

    @Override
    public int getParameterAsInt(String name) {
        return request.getParameterAsInt(name);
    }

    @Override
    public Integer getParameterAsInteger(String name) {
        return request.getParameterAsInteger(name);
    }

    public Integer[] getParameterAsIntegers(String name) {
        return request.getParameterAsIntegers(name);
    }

    @Override
    public Long getParameterAsLongObj(String name) {
        return request.getParameterAsLongObj(name);
    }

    public long getParameterAsLong(String name) {
        return request.getParameterAsLong(name);
    }

    public String[] getParameterValues(String name) {
        return request.getParameterValues(name);
    }

    @Override
    public boolean isParameterNull(String name) {
        return request.isParameterNull(name);
    }

    public List<FileItem> getFileItems() {
        return request.getFileItems();
    }
}
