/*
 * A compile-time constant false, so javac can drop code that tests it.
 */
package com.gardavik;

// Tanda build: tidak ada registrant plugin hasil generate di build ini.
public final class BuildFlags {
    public static final boolean generatedRegistrant = false;
}
