package com.pelsavio.ds.platform.objects;

/**
 * The namespace of the manager itself. Its name is "" and its keys are stored in the database
 * without a prefix; its screens are {@code com.dranotix.manager.webclient.screens.<Screen>Bean}
 * rendered by {@code /screens/<screen>.jsp}, its RPCs
 * {@code com.dranotix.manager.webclient.rpcs.<Name>Bean}, its strings the bundle
 * {@code com.dranotix.manager.core.Strings}.
 */
public final class CoreNamespace extends Namespace {
    private static final long serialVersionUID = 1L;

    public static final CoreNamespace CNS = new CoreNamespace();

    private CoreNamespace() {
        super("");
    }

    @Override
    public boolean isCore() {
        return true;
    }

    @Override
    public String getResourceBundleKey() {
        return "com.dranotix.manager.core.Strings";
    }

    @Override
    public String getModelsPackage() {
        return "com.dranotix.manager.webclient.screens";
    }

    @Override
    public String getRPCsPackage() {
        return "com.dranotix.manager.webclient.rpcs";
    }

    @Override
    public String toDirectoryNotation() {
        return "screens";
    }

    @Override
    public String asDatabasePrefix() {
        return "";
    }

    @Override
    protected Object readResolve() {
        return CNS;
    }
}
