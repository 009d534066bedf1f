/*
 * Reads plain text from the system clipboard through AWT and caches the last successful read in a
 * public static field. hasUsableClipboardToken then judges a value, such as that result, by
 * whether it has any non-whitespace text.
 */
package com.dorlera.browserlock.commons.util;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClipBoardRetriever {
    private static final Logger LOG = LoggerFactory.getLogger(ClipBoardRetriever.class);
    public static String clipboardContent = "";

    /**
     * Returns null both when the clipboard holds no text and when reading fails; in either case
     * clipboardContent keeps its previous value.
     */
    public static String getClipboardContent() {
        try {
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            Clipboard clipboard = toolkit.getSystemClipboard();

            // The flavor check and the read are separate calls, so the clipboard can change
            // between them; an UnsupportedFlavorException from that gap is logged and also yields
            // null.
            if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
                clipboardContent = (String) clipboard.getData(DataFlavor.stringFlavor);
                LOG.info("Clipboard content retrieved successfully.");
                return clipboardContent;
            } else {
                return null;
            }
        } catch (UnsupportedFlavorException e) {
            LOG.error("Clipboard content is not in text format: e={}", e.getMessage());
        } catch (IOException e) {
            LOG.error("Error accessing clipboard: e={}", e.getMessage());
        } catch (IllegalStateException e) {
            LOG.error("Clipboard is unavailable: e={}", e.getMessage());
        }
        return null;
    }

    /**
     * Null, empty and whitespace-only strings all yield false.
     */
    public static boolean hasUsableClipboardToken(String clipboardToken) {
        return StringUtils.isNotBlank(clipboardToken);
    }
}
