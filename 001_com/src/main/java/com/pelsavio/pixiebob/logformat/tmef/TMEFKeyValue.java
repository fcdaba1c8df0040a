/*
 * Pairs one key with one value and renders the pair as key=value, escaping characters in the value
 * that would break an extension field. The static helper does the rendering, so the same escaping
 * can be applied to a key and value without building an object.
 */
package com.pelsavio.pixiebob.logformat.tmef;

import java.util.HashMap;
import java.util.Map;

public class TMEFKeyValue {
    private final String key;
    private final String value;

    /**
     * Shared, read-only lookup from a value character to its escaped form. The anonymous HashMap
     * subclass needs its own serialVersionUID because HashMap is Serializable.
     */
    private static final Map<Character, String> charToStringReplacement = new HashMap<Character, String>() {
        private static final long serialVersionUID = -8850313399190590982L;

        {
            put('=', "\\=");
            put('\\', "\\\\");
            put('\r', "\\r");
            put('\n', "\\n");
        }
    };

    public TMEFKeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((key == null) ? 0 : key.hashCode());
        result = prime * result + ((value == null) ? 0 : value.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TMEFKeyValue other = (TMEFKeyValue) obj;
        if (key == null) {
            if (other.key != null)
                return false;
        } else if (!key.equals(other.key))
            return false;
        if (value == null) {
            if (other.value != null)
                return false;
        } else if (!value.equals(other.value))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "TMEFKeyValue [key=" + key + ", value=" + value + "]";
    }
    
    public String toTMEFString() {
        return toTMEFString(key, value);
    }

    /**
     * Only the value is escaped; the key is copied as is. Example: key msg and value a=b followed
     * by a newline give msg=a\=b\n. A null key or value throws NullPointerException.
     */
    static String toTMEFString(String k, String v) {
        StringBuilder str = new StringBuilder(k);
        str.append('=');

        int len = v.length();
        for (int i = 0; i < len; i++) {
            char c = v.charAt(i);
            if (charToStringReplacement.containsKey(c)) {
                str.append(charToStringReplacement.get(c));
            } else {
                str.append(c);
            }
        }

        return str.toString();
    }
}
