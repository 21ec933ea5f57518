/*
 * Base for encoders that turn bytes into text. encode and encodeBuffer read the input in chunks of
 * bytesPerLine and call encodeLineStart for each chunk. They pass each chunk to encodeAtom in
 * pieces of bytesPerAtom, with a shorter final piece, and close lines with encodeLineEnd, all
 * between encodeStart and encodeEnd. encodeStart creates the PrintStream that encodeLineEnd writes
 * through, so it must run first. Byte array and ByteBuffer overloads wrap the input in a stream.
 */
package com.elriza.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class CharacterEncoder {

    /**
     * encodeStart sets this around the current output stream on each call; it is null before the
     * first encode.
     */
    protected PrintStream output;

    protected void encodeStart(OutputStream outStream) throws IOException {
        output = new PrintStream(outStream);
    }

    protected void encodeEnd (OutputStream outStream) throws IOException {
    }

    protected abstract int bytesPerAtom();

    protected abstract int bytesPerLine();

    protected void encodeLineStart(OutputStream outStream, int numberOfBytes)
                      throws IOException {
    }


    protected void encodeLineEnd(OutputStream outStream)
            throws IOException {
        output.println();
    }

    protected abstract void encodeAtom(OutputStream outStream, byte [] data, int offset,
                                       int length)
            throws IOException;

    /**
     * Fills byteBuffer one byte at a time until it is full or the stream ends, and returns the
     * count. It returns 0 once the stream is exhausted, which ends both encode loops.
     */
    protected int readInputBytes(InputStream inStream, byte [] byteBuffer)
            throws IOException {
        int numBytes, i;

        for (i = 0; i < byteBuffer.length; i++) {
            numBytes = inStream.read();
            if (numBytes != -1)
                byteBuffer[i] = (byte) numBytes;
            else
                break;
        }
        return i;
    }

    public void encode(InputStream inStream, OutputStream outStream) throws IOException {
        byte [] saveBuffer = new byte [bytesPerLine()];
        int read;

        encodeStart(outStream);
        while ((read = readInputBytes(inStream, saveBuffer)) != 0) {
            encodeLineStart(outStream, read);
            for (int i = 0; i < read; i += bytesPerAtom()) {
                // With lines of 6 and atoms of 4, a full 6-byte chunk gives an atom of 4 at 0 and
                // a short atom of 2 at 4.
                if ((i + bytesPerAtom()) <= read)
                    encodeAtom(outStream, saveBuffer, i, bytesPerAtom());
                else
                    encodeAtom(outStream, saveBuffer, i, (read) - i);
            }
            // A short chunk means the input is used up, so encode stops with no line end. A full
            // chunk gets a line end, so input that is an exact multiple of the line size ends with
            // a line end and then a 0-byte read.
            if (read < bytesPerLine())
                break;
            else
                encodeLineEnd(outStream);
        }
        encodeEnd(outStream);
    }

    public void encode(byte aBuffer[], OutputStream outStream) throws IOException {
        ByteArrayInputStream inStream = new ByteArrayInputStream(aBuffer);
        encode(inStream, outStream);
    }

    public String encode(byte aBuffer[]) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        ByteArrayInputStream inStream = new ByteArrayInputStream(aBuffer);
        try {
            encode(inStream, outStream);
            // "8859_1" turns each output byte into one char; any exception here is rethrown as an
            // Error.
            return outStream.toString("8859_1");
        } catch (Exception e) {
            throw new Error("CharacterEncoder.encode internal error");
        }
    }

    /**
     * Consumes the buffer. When the backing array holds exactly the remaining bytes, it is reused
     * without a copy and the position jumps to the limit. Otherwise the remaining bytes are copied
     * out, which also moves the position to the limit.
     */
    private byte [] getBytes(ByteBuffer bb) {
        byte[] buf = null;
        if (bb.hasArray()){
            byte[] tmp = bb.array();
            if ((tmp.length == bb.capacity()) && (tmp.length == bb.remaining())){
                buf = tmp;
                ((Buffer) bb).position(bb.limit());
            }

        }

        if (buf == null){
            buf = new byte[bb.remaining()];
            bb.get(buf);
        }
        return buf;
    }

    public void encode(ByteBuffer aBuffer, OutputStream outStream) throws IOException {
        encode(getBytes(aBuffer), outStream);
    }

    public String encode(ByteBuffer aBuffer) {
        return encode(getBytes(aBuffer));
    }

    public void encodeBuffer(InputStream inStream, OutputStream outStream) throws IOException {
        int numBytes;
        byte[] tmpbuf = new byte[bytesPerLine()];

        encodeStart(outStream);
        for (;;) {
            numBytes = readInputBytes (inStream, tmpbuf);
            if (numBytes == 0) {
                break;
            }

            encodeLineStart(outStream, numBytes);
            for (int j = 0; j < numBytes; j+= bytesPerAtom()) {
                if ((j + bytesPerAtom()) <= numBytes)
                    encodeAtom (outStream, tmpbuf, j, bytesPerAtom());
                else
                    encodeAtom (outStream, tmpbuf, j, (numBytes) - j);
            }
            // Unlike encode, every chunk here ends with encodeLineEnd, including the short last
            // one; empty input produces no line at all.
            encodeLineEnd(outStream);
            if (numBytes < bytesPerLine())
                break;
        }
        encodeEnd(outStream);
    }

    public void encodeBuffer(byte aBuffer[], OutputStream outStream)
            throws IOException {
        ByteArrayInputStream inStream = new ByteArrayInputStream(aBuffer);
        encodeBuffer(inStream, outStream);
    }

    public String encodeBuffer(byte aBuffer[]) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        ByteArrayInputStream inStream = new ByteArrayInputStream(aBuffer);
        try {
            encodeBuffer(inStream, outStream);
        } catch (Exception e) {
            throw new Error("CharacterEncoder.encodeBuffer internal error");
        }

        // Uses the platform default charset, unlike the "8859_1" used in encode.
        return outStream.toString();
    }

    public void encodeBuffer(ByteBuffer aBuffer, OutputStream outStream)
            throws IOException {
        encodeBuffer(getBytes(aBuffer), outStream);
    }

    public String encodeBuffer(ByteBuffer aBuffer) {
        return encodeBuffer(getBytes(aBuffer));
    }
}
