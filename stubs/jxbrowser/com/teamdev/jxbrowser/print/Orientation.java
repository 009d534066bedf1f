// Stand-in for the commercial renderer's page Orientation print setting.
package com.teamdev.jxbrowser.print;

public enum Orientation {
    PORTRAIT
}
