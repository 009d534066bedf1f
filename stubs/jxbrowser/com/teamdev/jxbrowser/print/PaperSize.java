// Stand-in for the commercial renderer's PaperSize print setting.
package com.teamdev.jxbrowser.print;

public enum PaperSize {
    NA_LETTER
}
