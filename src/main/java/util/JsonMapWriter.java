/*
 * Appends a map as one flat JSON object in the map's iteration order. Keys and non-null values are
 * quoted verbatim and null values are written as null, e.g. {"a":"1","b":null}; an empty map gives
 * {}.
 */
package util;

import java.util.HashMap;

public class JsonMapWriter {
  public static void appendJsonMap(StringBuilder builder, HashMap<String, String> map) {
    builder.append("{");
    boolean first = true;
    for (String key : map.keySet()) {
      if (!first) builder.append(",");
      String value = map.get(key);
      builder
          .append("\"")
          .append(key)
          .append("\":");
      if (value == null) {
        builder.append("null");
      } else {
        builder
            .append("\"")
            .append(value)
            .append("\"");
      }
      first = false;
    }
    builder.append("}");
  }
}
