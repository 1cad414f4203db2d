/*
 * Declares an empty final class with no fields or methods.
 */
package com.seltelor.tabletbridge;

public final class MainActivity$$ExternalSyntheticBackportWithForwarding0 {
}
