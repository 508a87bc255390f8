/*
 * Maps ISO 639 language codes to language names and finds a map key by its value.
 */
package com.obvotra.helpers;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LanguageHelpers {

    /**
     * Get Map of language name by it's iso639 code
     */
    public static Map<String, String> getNamesDictionary(String[] codes) {
        // Each name is given in its own language; a null array ends in NullPointerException, so
        // the method returns null.
        try {
            Map<String, String> map = new HashMap<String, String>();
            for (int i = 0; i < codes.length; i++) {
                Locale locale = new Locale(codes[i]);
                String language = locale.getDisplayLanguage(locale);
                map.put(codes[i], language);

            }
            return map;
        } catch (NullPointerException ex) {
            return null;
        }


    }

    /**
     * Returns the first key whose value matches, in HashMap iteration order, so with duplicate
     * values which key comes back is not fixed; no match gives null.
     */
    public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (equals(value, entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Null-safe equality: two nulls match, and a null never equals a non-null.
     */
    private static boolean equals(Object o1, Object o2) {
        return o1 == o2 || o1 != null && o1.equals(o2);

    }
}
