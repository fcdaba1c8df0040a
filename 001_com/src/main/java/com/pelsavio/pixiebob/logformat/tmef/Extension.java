/*
 * Ordered multimap of string keys to sets of string values, used as the extension part of a TMEF
 * event and for Luwak header fields. A LinkedHashMap keeps keys in first-insertion order and each
 * LinkedHashSet keeps values in insertion order with duplicates dropped, which fixes the order
 * toTMEFString writes pairs in. Callers add, replace or delete values per key; getValueByKey reads
 * the first value and getValuesByKey the whole set.
 */
package com.pelsavio.pixiebob.logformat.tmef;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Extension of TMEFEvent
 * 
 */
public class Extension {
    /**
     * The key set view and the value sets themselves are handed out by keySet and getValuesByKey,
     * so callers see, and can change, the live data.
     */
    private final Map<String, Set<String>> keyValuesMap = new LinkedHashMap<>();

    public Set<String> keySet() {
        return this.keyValuesMap.keySet();
    }

    public boolean containsKey(String key) {
        return this.keyValuesMap.containsKey(key);
    }

    /**
     * True only for a present key with two or more distinct values; the containsKey check keeps
     * size() off a null set.
     */
    public boolean isMultiValueField(final String key) {
        return containsKey(key) && getValuesByKey(key).size() > 1;
    }

    public boolean containsKeyValue(String key, String value) {
        if (!this.keyValuesMap.containsKey(key)) {
            return false;
        } else {
            Set< String > set = this.keyValuesMap.get(key);
            return set.contains(value);
        }
    }

    /**
     * If there are already values for this key, add the new value.
     * 
     * @param key
     * @param value
     */
    public void addKeyValue(String key, String value) {
        // For an existing key the same set object is put back unchanged. Example: adding a=1, a=2,
        // a=1 leaves a mapped to [1, 2].
        Set<String> set = this.keyValuesMap.get(key);
        if (set == null) {
            set = new LinkedHashSet<>();
        }
        set.add(value);
        this.keyValuesMap.put(key, set);
    }

    /**
     * If there are already values for this key, clear them and set the new value.
     * 
     * @param key
     * @param value
     */
    public void setKeyValue(String key, String value) {
        // Reuses the existing set object, so a set obtained earlier from getValuesByKey now holds
        // only the new value.
        Set< String > set = this.keyValuesMap.get(key);
        if (set == null) {
            set = new LinkedHashSet<>();
        } else {
            set.clear();
        }
        set.add(value);
        this.keyValuesMap.put(key, set);
    }

    /**
     * If there are already values for this key, clear them and set the new value.
     * 
     * @param key
     * @param values
     */
    public void setKeyValues(String key, Collection<String> values) {
        // An empty collection leaves the key present with an empty set, which getValueByKey
        // reports as null and isMultiValueField as false.
        Set< String > set = this.keyValuesMap.get(key);
        if (set == null) {
            set = new LinkedHashSet<>();
        } else {
            set.clear();
        }
        set.addAll(values);
        this.keyValuesMap.put(key, set);
    }

    /**
     * Array variant with the same replace semantics; duplicate array entries collapse to one.
     */
    public void setKeyValues(final String key, final String[] values) {
        Set<String> set = keyValuesMap.get(key);
        if (null == set) {
            set = new LinkedHashSet<>();
        } else {
            set.clear();
        }
        for (String value : values) {
            set.add(value);
        }
        keyValuesMap.put(key, set);
    }

    /**
     * Returns null for an absent key or a key left with an empty set by setKeyValues, otherwise
     * the first value in insertion order.
     */
    public String getValueByKey(String key) {
        Set<String> set = keyValuesMap.get(key);
        if (set == null || set.isEmpty()) {
            return null;
        } else {
            return set.iterator().next(); // return the first
                                          // value
        }
    }

    /**
     * Returns the live set, or null when the key is absent.
     */
    public Collection<String> getValuesByKey(String key) {
        return keyValuesMap.get(key);
    }

    public void deleteKeyValuesByKey(String key) {
        keyValuesMap.remove(key);
    }

    /**
     * Removing the last value drops the key too, so this path leaves no empty set behind.
     */
    public void deleteKeyValue(String key, String value) {
        Set< String > set = this.keyValuesMap.get(key);
        if (set == null) {
            return;
        }
        set.remove(value);
        if (set.isEmpty()) {
            this.keyValuesMap.remove(key);
        }
    }

    @Override
    public String toString() {
        Map< String, Set< String > > map = Collections.unmodifiableMap(this.keyValuesMap);
        return "Extension [" +
            "keyValues=" + map + "]";
    }

    /**
     * Emits each key once per value, in key order then value order, each pair formatted by
     * TMEFKeyValue.toTMEFString and joined by single spaces. Example: a mapped to [1, 2] and b to
     * [3] gives the pairs a=1, a=2, b=3 in that order.
     */
    public String toTMEFString() {
        final StringBuilder builder = new StringBuilder();
        for (final Iterator< String > keyIter = keyValuesMap.keySet().iterator(); keyIter.hasNext();) {
            final String key = keyIter.next();
            for (final Iterator< String > valIter = keyValuesMap.get(key).iterator(); valIter.hasNext();) {
                final String value = valIter.next();
                builder.append(TMEFKeyValue.toTMEFString(key, value));
                builder.append(' ');
            }
        }
        // Drops the trailing space after the last pair; an empty map yields an empty string.
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Hash and equality depend only on the key-to-values map, and map and set equality ignore
        // order, so two extensions with the same keys and value sets compare equal whatever order
        // they were built in.
        result = 31 * result + ((keyValuesMap == null) ? 0 : keyValuesMap.hashCode());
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
        Extension other = (Extension) obj;
        if (keyValuesMap == null) {
            if (other.keyValuesMap != null) {
                return false;
            }
        } else if (!keyValuesMap.equals(other.keyValuesMap))
            return false;
        return true;
    }
}
