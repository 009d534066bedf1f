package com.dorlera.exam.securerenderingengine.jxbrowser.tabs;

import com.teamdev.jxbrowser.js.JsAccessible;

import java.util.function.Consumer;

/**
 * Helper class to provide callback for the page title using a mutation observer. When the title is changed the
 * titleConsumer will be called with the new title
 */
public class TitleMutationObserver {

    /**
     * The JS that will be used to set up the mutation observer listening for page title updates.
     */
    public static final String TITLE_MUTATION_OBSERVER_JS =
            "(function() {"
                    + "  function elementReady(selector) {"
                    + "    return new Promise((resolve, reject) => {"
                    + "      let el = document.querySelector(selector);"
                    + "      if (el) {"
                    + "        resolve(el); "
                    + "        return;"
                    + "      }"
                    + "      new MutationObserver((mutationRecords, observer) => {"
                    + "        Array.from(document.querySelectorAll(selector)).forEach((element) => {"
                    + "          resolve(element);"
                    + "          observer.disconnect();"
                    + "        });"
                    + "      }).observe(document.documentElement, {"
                    + "        childList: true,"
                    + "        subtree: true"
                    + "      });"
                    + "    });"
                    + "  }"
                    + "  function watchForTitleUpdates(element) {"
                    + "    new MutationObserver(function(mutations) {"
                    + "      window.client.titleChanged(document.title);"
                    + "    }).observe("
                    + "      element,"
                    + "      { subtree: true, characterData: true, childList: true }"
                    + "    );"
                    + "  }"
                    + "  elementReady('title').then((element) => {"
                    + "    window.client.titleChanged(document.title);"
                    + "    watchForTitleUpdates(element); "
                    + "  });"
                    + "})();";

    private final Consumer<String> titleConsumer;

    /**
     * Constructor for the TitleMutationObserver
     *
     * @param titleConsumer the consumer of the title text that will be called when the page title is updated
     */
    public TitleMutationObserver(Consumer<String> titleConsumer) {
        this.titleConsumer = titleConsumer;
    }

    /**
     * Called from page script through window.client; the JS only works once this object is bound
     * to that name on the page.
     */
    @JsAccessible
    public void titleChanged(String title) {
        // Runs on whatever thread the browser uses for JS calls, so consumers that touch JavaFX
        // must hand off to the FX thread themselves.
        titleConsumer.accept(title);
    }
}
