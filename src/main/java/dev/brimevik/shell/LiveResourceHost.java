/*
 * Declares sending bytes, releasing and invoking against a JSON descriptor; close defaults to
 * doing nothing, so implementers need not override it.
 */
package dev.brimevik.shell;

import org.json.JSONException;
import org.json.JSONObject;

interface LiveResourceHost extends AutoCloseable {
  boolean sendBinary(JSONObject descriptor, byte[] bytes) throws JSONException;

  boolean release(JSONObject descriptor) throws JSONException;

  Object invoke(JSONObject descriptor) throws JSONException;

  @Override
  default void close() {}
}
