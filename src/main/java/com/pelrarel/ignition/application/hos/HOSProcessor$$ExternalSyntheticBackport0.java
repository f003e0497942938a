/*
 * An empty final class with no fields or methods.
 */
package com.pelrarel.ignition.application.hos;

public final class HOSProcessor$$ExternalSyntheticBackport0 {
}
