/*
 * Declares an activity that adds nothing to what it inherits from MainActivity.
 */
package dev.brimevik.shell;

public final class RemoteActivity extends MainActivity {}
