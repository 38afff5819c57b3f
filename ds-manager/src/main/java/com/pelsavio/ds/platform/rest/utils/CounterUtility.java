/*
 * Copies the eight display fields of a Counter onto a caller-supplied CounterElement and returns
 * that same element, typed as the caller's subtype.
 */
package com.pelsavio.ds.platform.rest.utils;

import com.dranotix.manager.core.util.Counter;
import com.pelsavio.ds.platform.rest.object.util.CounterElement;

public class CounterUtility {

    public static <T1 extends Counter, T2 extends CounterElement> T2 convertCounterGenericElement(T1 counter,
            T2 newCounterElement) {
        // No new object is made: the argument is filled in place, so a null element throws at the
        // first setter.
        T2 counterGenericElement = newCounterElement;
        counterGenericElement.setText(counter.getText());
        counterGenericElement.setValue(counter.getValue());
        counterGenericElement.setDescription(counter.getDescription());
        counterGenericElement.setExtraValue(counter.getExtraValue());
        counterGenericElement.setPercentOfTotal(counter.getPercentOfTotal());
        counterGenericElement.setPercentOfValue(counter.getPercentOfValue());
        counterGenericElement.setPreviousValue(counter.getPreviousValue());
        counterGenericElement.setLinkText(counter.getLinkText());
        return counterGenericElement;
    }
}
