/*
 * Decides whether a URL is blocked: any match in the disallow list blocks it, and otherwise a
 * non-empty allow list blocks every URL that matches none of its patterns.
 */
package com.dorlera.exam.securerenderingengine.jxbrowser.tabs;

import java.util.List;

public final class URLVerifier {

  private URLVerifier() {}

  public static boolean isUrlDisallowed(
      String url, List<WildcardURLMatcher> allowedUrls, List<WildcardURLMatcher> disallowedUrls) {
    if (allowedUrls.isEmpty() && disallowedUrls.isEmpty()) return false;

    boolean disallowed =
        disallowedUrls.stream().anyMatch(disallowedUrl -> disallowedUrl.matches(url));
    // An empty allow list lets through everything the disallow list did not catch.
    if (!disallowed && !allowedUrls.isEmpty())
      disallowed = !allowedUrls.stream().anyMatch(allowedUrl -> allowedUrl.matches(url));

    return disallowed;
  }
}
