/*
 * Checks that OwnerSession.start refuses a program input whose parts do not agree, and that decode
 * refuses malformed bytes. Each refusal test keeps the embedded input and swaps one part, either
 * the program bytes or the profile name. It then expects an IllegalStateException with a fixed
 * message.
 */
package dev.brimevik.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OwnerSessionTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void programThatDoesNotMatchItsMetadataIsRefused() throws Exception {
    var embedded = OwnerSession.ProgramInput.embedded(context);
    // The embedded metadata is kept and only the program bytes are replaced, so only the
    // program-to-metadata check can refuse.
    var input = new OwnerSession.ProgramInput("embedded", embedded.ownerMetadata,
        "another program".getBytes(StandardCharsets.UTF_8), null);
    assertEquals("OVXN owner program does not match its metadata", refusal(input));
  }

  @Test
  public void metadataOfAnotherProfileIsRefused() throws Exception {
    var embedded = OwnerSession.ProgramInput.embedded(context);
    // Program and metadata still belong together; only the profile name "remote" and a JSONObject
    // in place of null differ from the embedded input.
    var input = new OwnerSession.ProgramInput("remote", embedded.ownerMetadata,
        embedded.ownerProgram, new JSONObject());
    assertEquals("OVXN owner metadata profile does not match its input", refusal(input));
  }

  @Test
  public void decodeRefusesMalformedBytes() {
    // A supplementary character may come as a CESU-8 surrogate pair.
    assertEquals("a\u00e9\ud83d\ude00",
        OwnerSession.decode(bytes(0x61, 0xc3, 0xa9, 0xed, 0xa0, 0xbd, 0xed, 0xb8, 0x80)));
    for (var malformed : new byte[][] {
        bytes(0xc0, 0xaf), bytes(0xe2, 0x82), bytes(0xed, 0xa0, 0xbd), bytes(0xed, 0xb8, 0x80),
        bytes(0xf4, 0x90, 0x80, 0x80), bytes(0xff)}) {
      // Every array must throw as a whole rather than decode with replacement characters.
      assertThrows(IllegalStateException.class, () -> OwnerSession.decode(malformed));
    }
  }

  private String refusal(OwnerSession.ProgramInput input) {
    // Yields the message of the exception that start throws; if start returns normally,
    // assertThrows fails the test.
    return assertThrows(IllegalStateException.class,
        () -> new OwnerSession().start(context, 1, input, null, false)).getMessage();
  }

  private static byte[] bytes(int... values) {
    var bytes = new byte[values.length];
    // The cast keeps the low 8 bits, so values from 0x80 to 0xff become negative Java bytes, e.g.
    // 0xc3 becomes -61.
    for (var index = 0; index < values.length; index += 1) bytes[index] = (byte) values[index];
    return bytes;
  }
}
