package com.pelsavio.ds.platform.objects;

import java.util.Locale;

/**
 * A message that has no translation (for example a technical error of an API that only programs
 * read): the text is the same in every locale.
 */
public class NonLocalizableResource extends Resource {
    private static final long serialVersionUID = 1L;

    private final String message;

    public NonLocalizableResource(String message) {
        super(CoreNamespace.CNS, message);
        this.message = message;
    }

    private NonLocalizableResource(String message, Object[] formatObjects) {
        super(CoreNamespace.CNS, message, formatObjects);
        this.message = message;
    }

    @Override
    protected Resource copy(Object[] newFormatObjects) {
        return new NonLocalizableResource(message, newFormatObjects);
    }

    @Override
    public String getString(Locale locale) {
        Object[] objects = getFormatObjects();
        return objects.length == 0 ? message : format(locale, objects);
    }

    /**
     * @return the message with {0}, {1} ... replaced by the objects
     */
    @Override
    public String format(Locale locale, Object... objects) {
        if (objects == null || objects.length == 0) {
            return message;
        }
        return new java.text.MessageFormat(message.replace("'", "''"), locale).format(objects);
    }
}
