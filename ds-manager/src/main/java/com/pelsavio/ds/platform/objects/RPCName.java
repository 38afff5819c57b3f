package com.pelsavio.ds.platform.objects;

import java.io.Serializable;
import java.util.Objects;

/**
 * An RPC of a namespace. The RPC servlet reads {@code <Name>.rpc} as a core RPC and
 * {@code <namespace>--<Name>.rpc} as an RPC of that namespace; {@link #toString()} gives that URL.
 */
public class RPCName implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Namespace namespace;
    private final String name;

    public RPCName(Namespace namespace, String name) {
        this.namespace = namespace == null ? CoreNamespace.CNS : namespace;
        this.name = name;
    }

    public Namespace getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public String getEffectiveName() {
        return namespace.isCore() ? name : namespace.getNamespace() + ScreenPath.NAMESPACE_SEPARATOR + name;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof RPCName) && namespace.equals(((RPCName) o).namespace) && Objects.equals(name, ((RPCName) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, name);
    }

    @Override
    public String toString() {
        return getEffectiveName() + ".rpc";
    }
}
