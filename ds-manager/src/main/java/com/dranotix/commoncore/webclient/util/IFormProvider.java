package com.dranotix.commoncore.webclient.util;

import java.util.Map;

/**
 * A model that a page's form posts back to: where it posts, and the hidden fields it carries.
 */
public interface IFormProvider {
    String getFormAction();

    void formHiddenInputs(Map<String, String> map);
}
