/*
 * Base for decoders that turn text into bytes. decodeBuffer calls decodeStart, then for each line
 * asks readLineLength for its size and splits it into atoms for decodeAtom, then calls
 * decodeLineEnd. This repeats until a hook throws EndOfDataException, after which decodeEnd runs.
 * Subclasses supply the sizes and override decodeAtom, whose default throws at once. The String
 * and InputStream overloads collect output in memory.
 */
package com.elriza.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.nio.ByteBuffer;

public abstract class CharacterDecoder {

    protected void decodeStart(PushbackInputStream inStream, OutputStream outStream)
            throws IOException {
    }

    protected void decodeEnd(PushbackInputStream inStream, OutputStream outStream)
            throws IOException {
    }

    protected abstract int bytesPerAtom();

    protected abstract int bytesPerLine();

    protected int readLineLength(PushbackInputStream inStream, OutputStream outStream)
            throws IOException {
        return bytesPerLine();
    }

    protected void decodeLineEnd(PushbackInputStream inStream, OutputStream outStream)
            throws IOException {
    }


    // The default implementation signals the end of the data.
    protected void decodeAtom(PushbackInputStream inStream, OutputStream outStream,
            int l) throws IOException {
        throw new EndOfDataException();
    }

    /**
     * Reads one byte at a time into dataBuffer from offset until numberToRead bytes arrive or the
     * stream ends. Returns the count, or -1 when the stream ends before any byte; asked for 3 with
     * 2 left, it returns 2.
     */
    protected int readBytes(InputStream inStream, byte[] dataBuffer, int offset, int numberToRead)
            throws IOException {
        int i;
        int totalRead;
        totalRead = 0;
        while (totalRead < numberToRead) {
            i = inStream.read();
            if (i != -1)
                dataBuffer[totalRead + offset] = (byte) i;
            else {
                if (totalRead == 0) totalRead = -1;
                break;
            }
            totalRead++;
        }
        return totalRead;
    }

    public void decodeBuffer(InputStream in, OutputStream out) throws IOException {
        int totalBytes = 0;
        PushbackInputStream inStream = new PushbackInputStream(in);
        int length;
        decodeStart(inStream, out);
        try {
            // Decodes line by line until EndOfDataException is thrown.
            while (true) {
                length = readLineLength(inStream, out);
                int i;
                // Decodes full atoms while another full atom still fits below length: with atoms
                // of 4 and length 10 it decodes at 0 and 4 and stops at i = 8.
                for (i = 0; (i + bytesPerAtom()) < length; i += bytesPerAtom()) {
                    decodeAtom(inStream, out, bytesPerAtom());
                    totalBytes += bytesPerAtom();
                } 
                // The last atom is either full (length 8 stops at i = 4 and gets a full atom) or
                // short (length 10 leaves a final atom of 2).
                if ((i + bytesPerAtom()) == length) {
                    decodeAtom(inStream, out, bytesPerAtom());
                    totalBytes += bytesPerAtom();
                } else {
                    decodeAtom(inStream, out, (length - i));
                    totalBytes += (length - i);
                }
                decodeLineEnd(inStream, out);
            }
        } catch (EndOfDataException e) {
            // Reached only through EndOfDataException; other IOExceptions, such as CodecException,
            // escape without decodeEnd.
            decodeEnd(inStream, out);
        }
    }

    public byte decodeBuffer(String inputString)[] throws IOException {
        byte [] inputBuffer;
        inputBuffer = new byte[inputString.length()];
        // This String.getBytes form copies the low eight bits of each char, one byte per char.
        inputString.getBytes(0, inputString.length(), inputBuffer, 0);
        ByteArrayInputStream inStream = new ByteArrayInputStream(inputBuffer);
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        decodeBuffer(inStream, outStream);
        return outStream.toByteArray();
    }

    public byte[] decodeBuffer(InputStream inStream) throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        decodeBuffer(inStream, outStream);
        return outStream.toByteArray();
    }

    public ByteBuffer decodeBufferToByteBuffer(String inputString) throws IOException {
        return ByteBuffer.wrap(decodeBuffer(inputString));
    }

    public ByteBuffer decodeBufferToByteBuffer(InputStream inStream) throws IOException {
        return ByteBuffer.wrap(decodeBuffer(inStream));
    }
}
