/*
 * Rejects client requests that try to change a read-only field. Each overload compares the value a
 * request carries with the stored one. On a difference it throws a ValidationException carrying
 * the resource key error.field.readOnly and the field name. A null request value means the field
 * was not sent and passes; only the overload taking two primitive booleans compares
 * unconditionally.
 */
package com.pelsavio.ds.api.utils;

import org.bouncycastle.util.Arrays;
import com.dranotix.commoncore.exceptions.ValidationException;
import com.pelsavio.ds.api.APIEnum;
import com.pelsavio.ds.api.APIPlugin;
import com.pelsavio.ds.platform.objects.Resource;

import java.util.Date;

import org.apache.commons.lang3.ObjectUtils;

public class ReadOnlyFieldUtility {
    public static void validateReadOnlyField(Integer currentValue, Integer requestValue, String fieldName) throws ValidationException {
        // ObjectUtils.notEqual is null-safe. A stored null with a request of 5 throws, while equal
        // values pass even when they are different Integer objects.
        if (requestValue != null && ObjectUtils.notEqual(currentValue, requestValue)) {
            throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.field.readOnly", new Object[]{fieldName}));
        }
    }
    
    public static void validateReadOnlyField(int currentValue, Integer requestValue, String fieldName) throws ValidationException {
        // The request Integer is unboxed, so the comparison is numeric rather than by reference.
        if (requestValue != null && requestValue != currentValue) {
            throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.field.readOnly", new Object[]{fieldName}));
        }
    }

    /**
     * Compares the enum's numeric value with the stored int; an enum whose getValue() is 2 passes
     * against a stored 2.
     */
    public static void validateReadOnlyField(int currentValue, APIEnum requestEnum, String fieldName) throws ValidationException {
        // only validate if not null - client should only set fields they are modifying
        if (requestEnum != null && requestEnum.getValue() != currentValue) {
            throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.field.readOnly", new Object[]{fieldName}));
        }
    }
    
    public static void validateReadOnlyField(Date currentDate, Long requestValue, String fieldName) throws ValidationException {
        if (requestValue != null) {
            // A missing stored date is treated as -1, so a request of -1 matches it and any other
            // number throws. Otherwise the request must equal the date's epoch milliseconds.
            long currentValue = currentDate == null ? -1 : currentDate.getTime();
            if (requestValue != currentValue) {
                throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.field.readOnly", new Object[]{fieldName}));
            }
        }
    }

    public static void validateReadOnlyField(boolean currentValue, Boolean requestValue, String fieldName) throws ValidationException {
        if (requestValue != null) {
            // Unboxes and delegates to the primitive overload, so only a null Boolean skips the
            // check.
            validateReadOnlyField(currentValue, requestValue.booleanValue(), fieldName);
        }
    }

    public static void validateReadOnlyField(boolean currentValue, boolean requestValue, String fieldName) throws ValidationException {
        // There is no skip here: any difference throws.
        if (requestValue != currentValue) {
            throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.field.readOnly", new Object[]{fieldName}));
        }
    }

    public static void validateReadOnlyField(String currentValue, String requestValue, String fieldName) throws ValidationException {
        if (requestValue != null && ObjectUtils.notEqual(currentValue, requestValue)) {
            throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.field.readOnly", new Object[]{fieldName}));
        }
    }

    public static void validateReadOnlyField(String[] currentValue, String[] requestValue, String fieldName) throws ValidationException {
        // Arrays.areEqual checks length and element order. So ["a","b"] against ["b","a"] throws,
        // as does a null stored array against any array the request sends.
        if (requestValue != null && !Arrays.areEqual(currentValue, requestValue)) {
            throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.field.readOnly", new Object[]{fieldName}));
        }
    }
}
