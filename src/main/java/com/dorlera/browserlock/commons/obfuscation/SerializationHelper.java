/*
 * Reads a key from a JSONObject and hands its value to a Consumer, or stores a value under a key
 * when a predicate accepts it. A missing key means the consumer is not called, and a JSON array is
 * turned into a List of strings before being passed on.
 */
package com.dorlera.browserlock.commons.obfuscation;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * this provides helper functions that take an input JSONObject and a key and pass the
 * retrieved value to a consumer.
 * The main intention is to simplify the logic to one line of code.
 */
public final class SerializationHelper {

  private SerializationHelper() {}

  /**
   * Values that are not arrays reach the consumer through an unchecked cast to T, so the
   * consumer's type must match what the JSON holds.
   */
  public static <T> void consumeValue(JSONObject jsonObject, String key, Consumer<T> consumer) {
    if (jsonObject.has(key)) {
      Object object = jsonObject.get(key);

      if (object instanceof JSONArray) {
        JSONArray arr = (JSONArray) object;
        List<String> knownHashes = new ArrayList<String>();
        for (int i = 0; i < arr.length(); i++) {
          // Each element is cast to String, so arrays are expected to hold only strings.
          knownHashes.add((String) arr.get(i));
        }
        consumer.accept((T) knownHashes);
      } else {
        consumer.accept((T) object);
      }
    }
  }

  public static <T> void consumeValueInLong(JSONObject jsonObject, String key, Consumer<T> consumer) {
    if (jsonObject.has(key)) {
      Object object = jsonObject.get(key);

      if (object instanceof JSONArray) {
        JSONArray arr = (JSONArray) object;
        List<String> knownHashes = new ArrayList<String>();
        for (int i = 0; i < arr.length(); i++) {
          knownHashes.add((String) arr.get(i));
        }
        consumer.accept((T) knownHashes);
      } else if (object instanceof Integer) {
        Long longValue = ((Integer) object).longValue();
        consumer.accept((T) longValue);
      } else if (object instanceof String) {
        // A string such as "42" becomes 42L. Text that is not a decimal long makes parseLong throw
        // NumberFormatException to the caller.
        Long longValue = Long.parseLong((String) object);
        consumer.accept((T) longValue);
      } else {
        consumer.accept((T) object);
      }
    }
  }

  public static <T> void setValueIf(
      JSONObject jsonObject, String key, T value, Predicate<T> pred) {
    if (pred.test(value)) {
      // The value is stored through toString, so 5 is written as the string "5".
      jsonObject.put(key, value.toString());
    }
  }
}
