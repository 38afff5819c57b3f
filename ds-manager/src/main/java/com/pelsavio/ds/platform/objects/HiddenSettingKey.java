package com.pelsavio.ds.platform.objects;

/**
 * The key of a hidden system setting (one that the settings screens do not show), with the plain
 * description that the hidden settings screen lists it under.
 */
public class HiddenSettingKey extends SettingKey {
    private static final long serialVersionUID = 1L;

    private final String description;

    public HiddenSettingKey(Namespace namespace, String key, String description) {
        super(namespace, key);
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
