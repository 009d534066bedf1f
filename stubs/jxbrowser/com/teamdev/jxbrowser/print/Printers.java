// Stand-in for the commercial renderer's list of the machine's printers: there is no system printer here.
package com.teamdev.jxbrowser.print;

import java.util.Optional;

public final class Printers<S> {

    public Optional<SystemPrinter<S>> defaultPrinter() {
        return Optional.empty();
    }
}
