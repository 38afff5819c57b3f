package com.pelsavio.ds.platform.objects.ui;

import java.util.Locale;

import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.Resource;

/**
 * An entry a module adds to the context menu of the Computers screen's group tree. The type check
 * is a JavaScript expression (for example "isHost()") that decides, in the page, for which
 * selected items the entry shows.
 */
public class ComputersMenuContextItem {

    private final String id;
    private final Resource resource;
    private final String onClick;
    private final String typeCheck;
    private final AssetPath icon;

    public ComputersMenuContextItem(String id, Resource resource, String onClick, String typeCheck, AssetPath icon) {
        this.id = id;
        this.resource = resource;
        this.onClick = onClick;
        this.typeCheck = typeCheck == null || typeCheck.isEmpty() ? "true" : typeCheck;
        this.icon = icon;
    }

    public ComputersMenuContextItem(String id, Resource resource, String onClick, String typeCheck) {
        this(id, resource, onClick, typeCheck, null);
    }

    public String getId() {
        return id;
    }

    public Resource getResource() {
        return resource;
    }

    public String getLabel(Locale locale) {
        return resource == null ? id : resource.getString(locale);
    }

    public String getOnClick() {
        return onClick;
    }

    /** A JavaScript boolean expression; "true" when none was given. */
    public String getTypeCheck() {
        return typeCheck;
    }

    public AssetPath getIcon() {
        return icon;
    }
}
