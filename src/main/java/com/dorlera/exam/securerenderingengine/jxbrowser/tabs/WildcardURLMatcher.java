/*
 * Turns a pattern in which each asterisk stands for any text into a regex once, at construction,
 * and then tests whole URLs against it. The literal pieces between asterisks are quoted, so dots
 * and other regex characters match only themselves.
 */
package com.dorlera.exam.securerenderingengine.jxbrowser.tabs;

import java.util.regex.Pattern;

public class WildcardURLMatcher {
  private final Pattern wildcardUrlPattern;

  public WildcardURLMatcher(String url) {
    this.wildcardUrlPattern = toWildcardRegex(url);
  }

  public boolean matches(String url) {
    return this.wildcardUrlPattern.matcher(url).matches();
  }

  private Pattern toWildcardRegex(String wildcardString) {
    String[] parts = wildcardString.split("[*]");

    StringBuilder matchRegex = new StringBuilder(wildcardString.startsWith("*") ? ".*" : "");
    for (var i = 0; i < parts.length; i++) {
      if (parts[i].isEmpty()) continue;

      if (i == parts.length - 1 && wildcardString.endsWith("/*"))
        matchRegex
            .append(Pattern.quote(parts[i].substring(0, parts[i].length() - 1)))
            .append("(\\/.*|$)");
      else matchRegex.append(Pattern.quote(parts[i]));

      if (i != parts.length - 1) matchRegex.append(".*");
    }

    if (wildcardString.endsWith("*")) matchRegex.append(".*");

    return Pattern.compile(matchRegex.toString());
  }
}
