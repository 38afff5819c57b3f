package com.pelsavio.ds.platform.objects;

import java.io.Serializable;
import java.util.Objects;

/**
 * A static file (image, style sheet, script, PDF) of a namespace, kept on the class path under
 * {@code <namespace as directories>/assets/<asset name>} (the core's under {@code <asset name>})
 * and served by the asset servlet from a name of the form
 * {@code <namespace>-<directories and file separated by "-">.a<extension>}.
 */
public class AssetPath implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Namespace namespace;
    private final String assetName;

    /**
     * @param namespace the namespace the asset belongs to
     * @param assetName the path of the asset below the namespace's assets, such as
     *        "images/icons/firewall.svg"
     */
    public AssetPath(Namespace namespace, String assetName) {
        this.namespace = namespace == null ? CoreNamespace.CNS : namespace;
        this.assetName = assetName;
    }

    public Namespace getNamespace() {
        return namespace;
    }

    /**
     * @return the path of the asset below the namespace's assets
     */
    public String getPath() {
        return assetName;
    }

    /**
     * @return the URL of the asset, relative to the web application's root
     */
    public String getEffectivePath() {
        int dot = assetName.lastIndexOf('.');
        String base = dot < 0 ? assetName : assetName.substring(0, dot);
        String extension = dot < 0 ? "" : assetName.substring(dot + 1);
        return namespace.getNamespace() + "-" + base.replace('/', '-') + ".a" + extension;
    }

    /**
     * @return the path of the asset on the class path
     */
    public String getResourcePath() {
        return namespace.isCore() ? assetName : namespace.toDirectoryNotation() + "/assets/" + assetName;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof AssetPath) && namespace.equals(((AssetPath) o).namespace)
                        && Objects.equals(assetName, ((AssetPath) o).assetName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, assetName);
    }

    @Override
    public String toString() {
        return getEffectivePath();
    }
}
