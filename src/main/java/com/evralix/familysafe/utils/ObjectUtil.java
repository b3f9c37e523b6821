/*
 * Copies values between an object and a map of strings by reflection, pairing each field the
 * object's own class declares with a same-named setter or getter built by buildMethodName and
 * checked by haveMethod. getObjectFromMap parses each map string into the field's type and calls
 * the setter. getMapFromObject does the reverse through the getters, writing Date fields either as
 * epoch milliseconds or as formatted UTC text. Inherited fields are not visited, because only
 * getDeclaredFields of the runtime class is read.
 */
package com.evralix.familysafe.utils;

import android.text.TextUtils;

import com.evralix.familysafe.log.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Class Convert
 *
 */

public class ObjectUtil {

    /**
     * Each field is handled inside its own try, so a parse failure or a missing public setter is
     * logged and the loop moves on to the next field, leaving earlier fields already set.
     */
    @SuppressWarnings("unchecked")
    public static void getObjectFromMap(Object obj, Map<String, String> valueMap) {
        Class<?> cls = obj.getClass();

        Method[] methods = cls.getDeclaredMethods();
        Field[] fields = cls.getDeclaredFields();

        for (Field field : fields) {
            try {
                String setMetodName = buildMethodName(field.getName(), "set");
                // haveMethod matches on the name alone, over declared methods of any visibility,
                // so this is only a cheap pre-filter; getMethod on the next step still needs a
                // public setter whose parameter type equals the field type exactly.
                if (!haveMethod(methods, setMetodName)) {
                    continue;
                }

                Method fieldMethod = cls.getMethod(setMetodName, field.getType());
                if (!valueMap.containsKey(field.getName())) {
                    continue;
                }

                String value = valueMap.get(field.getName());
                // Empty or missing map values leave the field at whatever value it already had
                // instead of clearing it.
                if (TextUtils.isEmpty(value)) {
                    continue;
                }

                // The simple type name picks the conversion; equalsIgnoreCase lets "long",
                // "double" and "boolean" cover both the primitive and the boxed type, while
                // Integer and int are listed separately.
                String fieldType = field.getType().getSimpleName();
                if ("String".equals(fieldType)) {
                    fieldMethod.invoke(obj, value);
                } else if ("Integer".equals(fieldType) || "int".equals(fieldType)) {
                    int intValue = Integer.parseInt(value);
                    fieldMethod.invoke(obj, intValue);
                } else if ("long".equalsIgnoreCase(fieldType)) {
                    long longValue = Long.parseLong(value);
                    fieldMethod.invoke(obj, longValue);
                } else if ("double".equalsIgnoreCase(fieldType)) {
                    double doubleValue = Double.parseDouble(value);
                    fieldMethod.invoke(obj, doubleValue);
                } else if ("boolean".equalsIgnoreCase(fieldType)) {
                    Boolean boolValue = Boolean.parseBoolean(value);
                    fieldMethod.invoke(obj, boolValue);
                } else if ("Date".equals(fieldType)) {
                    Date date = null;
                    // Three text forms are accepted: a value starting with "/Date(" goes to
                    // DateUtil.parseFromJson, one containing a hyphen goes to
                    // DateUtil.parseDateTime, and anything else is read as epoch milliseconds, so
                    // "1000" becomes one second after the epoch.
                    if (value.startsWith("/Date(")) {
                        date = DateUtil.parseFromJson(value);
                    } else if (value.contains("-")) {
                        date = DateUtil.parseDateTime(value);
                    } else {
                        date = new Date(Long.parseLong(value));
                    }
                    fieldMethod.invoke(obj, date);
                } else {
                    Logger.d("setFieldValue not supper type:" + fieldType);
                }
            } catch (Exception ex) {
                Logger.ex(ex);
            }
        }
    }

    public static Map<String, String> getMapFromObject(Object obj) {
        return getMapFromObject(obj, false);
    }

    public static Map<String, String> getMapFromObjectDateLong(Object obj) {
        return getMapFromObject(obj, true);
    }

    /**
     * isDataLong chooses the Date form: true gives epoch milliseconds as text, false converts to
     * UTC and formats it. Fields whose getter throws, or that hit a cast or null error, are
     * silently left out of the returned map.
     */
    public static Map<String, String> getMapFromObject(Object obj, boolean isDataLong) {
        Class<?> cls = obj.getClass();
        Map<String, String> valueMap = new HashMap<String, String>();

        Method[] methods = cls.getDeclaredMethods();
        Field[] fields = cls.getDeclaredFields();

        for (Field field : fields) {
            try {
                String getMethodName = buildMethodName(field.getName(), "get");
                if (!haveMethod(methods, getMethodName)) {
                    continue;
                }

                String fieldType = field.getType().getSimpleName();
                Method fieldGetMet = cls.getMethod(getMethodName);
                Object fieldValue = fieldGetMet.invoke(obj);
                String result = null;

                if ("Date".equals(fieldType)) {
                    if (isDataLong) {
                        result = String.valueOf(((Date) fieldValue).getTime());
                    } else {
                        Date utcDate = DateUtil.convertToUtcTime((Date) fieldValue);
                        // M and d are unpadded, so month 3 and day 5 are written as "3" and "5"
                        // rather than "03" and "05".
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d HH:mm:ss", Locale.getDefault());
                        result = sdf.format(utcDate);
                    }
                } else {
                    // String.valueOf turns a null field value into the text "null" rather than
                    // skipping the entry.
                    result = String.valueOf(fieldValue);
                }

                valueMap.put(field.getName(), result);
            } catch (Exception ex) {
            }
        }

        return valueMap;
    }

    private static boolean haveMethod(Method[] methods, String fieldMethod) {
        boolean result = false;
        for (Method method : methods) {
            if (fieldMethod.equals(method.getName())) {
                result = true;
                break;
            }
        }

        return result;
    }

    private static String buildMethodName(String fieldName, String methodType) {
        if (TextUtils.isEmpty(fieldName)) {
            return null;
        }

        // Upper-cases only the first letter, so field "userName" with "set" gives "setUserName".
        return methodType + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
    }

}
