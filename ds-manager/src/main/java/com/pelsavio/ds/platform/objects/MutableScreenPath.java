package com.pelsavio.ds.platform.objects;

/**
 * A screen path whose query string can be changed after it is made (menus add the selected
 * computer or policy to the query of their items).
 */
public class MutableScreenPath extends ScreenPath {
    private static final long serialVersionUID = 1L;

    public MutableScreenPath(Namespace namespace, String screen, String queryString) {
        super(namespace, screen, queryString);
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString == null ? "" : queryString;
    }
}
