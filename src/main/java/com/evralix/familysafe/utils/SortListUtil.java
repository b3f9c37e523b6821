/*
 * Sorts a list in place by comparing what a no-argument getter returns on each element, looked up
 * by name through reflection. The two public entry points build or take the method name and share
 * one comparator. The comparator places null values after all others in both directions. A lookup
 * or call failure stops the sort with an IllegalArgumentException.
 */
package com.evralix.familysafe.utils;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts lists by the value of a getter, found by reflection. Null values go last.
 */
public class SortListUtil {

    /**
     * Sorts by the getter of the named field ("CheckInTime" -> getCheckInTime), "asc" or "desc".
     */
    public static void sort(List<?> list, String fieldName, String order) {
        // For example, "checkInTime" becomes "getCheckInTime". An empty field name throws here,
        // before any sorting.
        String methodName = "get" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
        // Any order value other than "desc" sorts ascending, and that includes null. Case is
        // ignored.
        sort(list, methodName, "desc".equalsIgnoreCase(order));
    }

    /**
     * Sorts ascending by what the named method returns.
     */
    public static void sortByMethod(List<?> list, String methodName) {
        sort(list, methodName, false);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void sort(List<?> list, final String methodName, final boolean descending) {
        Collections.sort(list, new Comparator<Object>() {
            @Override
            public int compare(Object lhs, Object rhs) {
                Comparable left = value(lhs, methodName);
                Comparable right = value(rhs, methodName);
                if (left == null || right == null) {
                    // This runs before the descending swap below, so null values end up last in
                    // both orders.
                    return left == right ? 0 : left == null ? 1 : -1;
                }
                return descending ? right.compareTo(left) : left.compareTo(right);
            }
        });
    }

    @SuppressWarnings("rawtypes")
    private static Comparable value(Object object, String methodName) {
        try {
            // getMethod finds only public methods, inherited ones included. The lookup is repeated
            // for both sides of every comparison.
            Method method = object.getClass().getMethod(methodName);
            method.setAccessible(true);
            return (Comparable) method.invoke(object);
        } catch (Exception e) {
            // Every failure is caught here: a missing method, a failing getter, or a return value
            // that is not Comparable. It surfaces as one exception carrying the method name, which
            // aborts Collections.sort.
            throw new IllegalArgumentException(methodName, e);
        }
    }
}
