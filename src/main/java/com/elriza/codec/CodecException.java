/*
 * IOException with a message; unlike EndOfDataException, decodeBuffer does not catch it.
 */
package com.elriza.codec;

import java.io.IOException;

public class CodecException extends IOException {
  public CodecException(String message) { super(message); }
}
