// Stand-in for the commercial renderer's callback marker: every XCallback type extends it.
package com.teamdev.jxbrowser;

public interface Callback {
}
