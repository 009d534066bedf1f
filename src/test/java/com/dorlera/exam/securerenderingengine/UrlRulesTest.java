package com.dorlera.exam.securerenderingengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlera.exam.securerenderingengine.engine.SecureRenderingEngineBuilder;
import com.dorlera.exam.securerenderingengine.engine.SecureRenderingEngineImpl;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.URLVerifier;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.WildcardURLMatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The URL rules under the whitelist and the tab API: isUrlAllowed, WildcardURLMatcher, URLVerifier. */
class UrlRulesTest {

    /**
     * The leading space and the port and path in these entries are kept on purpose; the tests show
     * each still matches by host.
     */
    private static final List<String> GIVEN = Arrays.asList("www.exam.example", " *.wild.example", "https://portal.example:8443/path");
    private static SecureRenderingEngineImpl sre;

    @BeforeAll
    static void whitelistFromTheBuilder() {
        sre = new SecureRenderingEngineBuilder().addWhiteListUrls(GIVEN).build();
    }

    @Test
    void engineKeepsItsOwnWhitelistWhenThePageAddsToIt() {
        List<String> fromPage = new ArrayList<>(List.of("*.added.example"));
        // Both the engine from the builder and this call are checked against one whitelist.
        // Changing fromPage afterwards must not change the rule that was added.
        new ABEInternal(null).addWhitelistUrls(fromPage);
        fromPage.set(0, "changed.example");

        assertTrue(sre.isUrlAllowed("https://a.b.added.example/x"));
        assertFalse(sre.isUrlAllowed("https://changed.example/"));
        // The builder must leave the list it was given as it is.
        assertEquals(List.of("www.exam.example", " *.wild.example", "https://portal.example:8443/path"), GIVEN);
    }

    @Test
    void isUrlAllowedMatchesHostsWithoutWwwAndWildcardDomains() {
        for (String allowed : List.of("https://exam.example/a", "http://www.exam.example/b?c=d", "https://WWW.Exam.Example",
                "https://wild.example/", "https://a.b.wild.example/x", "https://portal.example/other", "file:///exam/offline.html")) {
            assertTrue(sre.isUrlAllowed(allowed), allowed);
        }
        // Wildcard and plain hosts match only on a dot boundary, so a shared suffix or a trailing
        // extra label is refused. So is text that is not a URL.
        for (String refused : List.of("https://evilwild.example/", "https://exam.example.evil/", "https://other.example/",
                "https://portal.example.evil/", "not a url")) {
            assertFalse(sre.isUrlAllowed(refused), refused);
        }
    }

    @Test
    void wildcardMatcherTakesStarsAsAnyTextAndATrailingSlashStarAsTheWholeSite() {
        WildcardURLMatcher site = new WildcardURLMatcher("https://a.example/*");
        assertTrue(site.matches("https://a.example"));
        assertTrue(site.matches("https://a.example/x/y?z"));
        assertFalse(site.matches("https://a.example.evil/x"));
        WildcardURLMatcher sub = new WildcardURLMatcher("*://*.a.example/docs/*.pdf");
        assertTrue(sub.matches("https://x.a.example/docs/2024/guide.pdf"));
        // The pattern is anchored at both ends, so ".pdf" must end the URL.
        assertFalse(sub.matches("https://x.a.example/docs/guide.pdf.html"));
        // "?", "(" and ")" are literal characters here, not pattern syntax.
        WildcardURLMatcher exact = new WildcardURLMatcher("https://a.example/?q=(1)");
        assertTrue(exact.matches("https://a.example/?q=(1)"));
        assertFalse(exact.matches("https://a.example/?q=1"));
    }

    @Test
    void urlVerifierLetsDisallowedWinAndAnAllowListRestrict() {
        List<WildcardURLMatcher> allowed = List.of(new WildcardURLMatcher("https://*.tabs.example/*"));
        List<WildcardURLMatcher> disallowed = List.of(new WildcardURLMatcher("https://bad.tabs.example/*"));
        // With both lists empty nothing is disallowed. A non-empty allow list refuses everything
        // outside it. The disallowed list wins over the allowed one.
        assertFalse(URLVerifier.isUrlDisallowed("https://anything.example/", List.of(), List.of()));
        assertFalse(URLVerifier.isUrlDisallowed("https://ok.tabs.example/a", allowed, disallowed));
        assertTrue(URLVerifier.isUrlDisallowed("https://bad.tabs.example/a", allowed, disallowed));
        assertTrue(URLVerifier.isUrlDisallowed("https://other.example/", allowed, disallowed));
        assertFalse(URLVerifier.isUrlDisallowed("https://other.example/", List.of(), disallowed));
        assertTrue(URLVerifier.isUrlDisallowed("https://bad.tabs.example/", List.of(), disallowed));
    }
}
