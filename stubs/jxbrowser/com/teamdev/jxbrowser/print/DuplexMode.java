// Stand-in for the commercial renderer's DuplexMode print setting.
package com.teamdev.jxbrowser.print;

public enum DuplexMode {
    SIMPLEX
}
