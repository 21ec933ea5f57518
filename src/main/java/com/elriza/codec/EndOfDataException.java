/*
 * Thrown to stop decodeBuffer's line loop, which catches it and then calls decodeEnd.
 */
package com.elriza.codec;

import java.io.IOException;

public class EndOfDataException extends IOException {
  public EndOfDataException() { super(); }
}
