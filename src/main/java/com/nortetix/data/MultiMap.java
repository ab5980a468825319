package com.nortetix.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A map in which a key can hold several values, kept in the order they were added.
 */
public class MultiMap<K, V> extends LinkedHashMap<K, List<V>> {

    public void addValue(K key, V value) {
        computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    public @Nullable V getFirst(K key) {
        List<V> values = get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }
}
