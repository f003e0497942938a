package com.pridatra.model;

/**
 * Stand-in for the Drive SDK's alert sound (com.pridatra, an outside SDK that is not available):
 * its kind and its data (resource name, file path or base 64 text).
 */
public class AudibleResource {
    public AudibleResourceType type = AudibleResourceType.NONE;
    public String data = "";
}
