package com.pelsavio.ds.platform.objects.ui;

import java.io.Serializable;
import java.util.Locale;

import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.Resource;

/**
 * An entry of the header's help or account menu: an id, a label, and a link (a URL) or an onclick
 * script.
 */
public class LinkItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final Resource resource;
    private String link;
    private AssetPath icon;
    private String onclick;

    /**
     * @param link the URL the entry opens, or null when it runs an onclick script
     * @param icon the icon, or null
     */
    public LinkItem(String id, Resource resource, String link, AssetPath icon) {
        this.id = id;
        this.resource = resource;
        this.link = link;
        this.icon = icon;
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

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public AssetPath getIcon() {
        return icon;
    }

    public void setIcon(AssetPath icon) {
        this.icon = icon;
    }

    public String getOnclick() {
        return onclick;
    }

    public void setOnclick(String onclick) {
        this.onclick = onclick;
    }
}
