package dev.brimevik.shell;

public final class R {
  private R() {}
}
