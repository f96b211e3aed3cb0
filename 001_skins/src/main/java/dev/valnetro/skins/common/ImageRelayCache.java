/*
 * Thread-safe string cache bounded by entry count and total characters, evicting least recently
 * used entries first.
 */
package dev.valnetro.skins.common;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

final class ImageRelayCache {
  static final int MAX_CHARACTERS = 2 * 1024 * 1024;
  static final int MAX_ENTRIES = 64;

  /**
   * Access order means get moves an entry to the end, so iteration starts at the least recently
   * used one.
   */
  private final Map<String, String> entries = new LinkedHashMap<>(16, 0.75F, true);
  private int characters;

  synchronized String get(String key) {
    return entries.get(key);
  }

  synchronized void put(String key, String value) {
    // The old value's length leaves the total first; an oversized new value is then not stored,
    // leaving the key absent.
    remove(key);
    if (value.length() > MAX_CHARACTERS) return;
    entries.put(key, value);
    characters += value.length();
    Iterator<Map.Entry<String, String>> oldest = entries.entrySet().iterator();
    // Evicts from the oldest end until both limits hold; the new entry sits last and fits on its
    // own, so it is never evicted.
    while (characters > MAX_CHARACTERS || entries.size() > MAX_ENTRIES) {
      characters -= oldest.next().getValue().length();
      oldest.remove();
    }
  }

  synchronized void remove(String key) {
    String previous = entries.remove(key);
    if (previous != null) characters -= previous.length();
  }

  synchronized void clear() {
    entries.clear();
    characters = 0;
  }

  synchronized int characters() {
    return characters;
  }

  synchronized int size() {
    return entries.size();
  }
}
