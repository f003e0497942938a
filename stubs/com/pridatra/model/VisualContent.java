package com.pridatra.model;

/**
 * Stand-in for the Drive SDK's alert visuals (com.pridatra, an outside SDK that is not available):
 * its kind and its data (HTML text or URL).
 */
public class VisualContent {
    public VisualContentType type = VisualContentType.NONE;
    public String data = "";
}
