/*
 * Decodes Base64 text to bytes through the CharacterDecoder atom loop: decode passes the string to
 * the inherited decodeBuffer, and each decodeAtom call reads four significant characters from the
 * pushback stream and writes one to three bytes.
 */
package com.elriza.codec;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;

/**
 * Base64 decoder on top of CharacterDecoder: each atom is four characters that give up to three
 * bytes. Line breaks between atoms are skipped, and '=' padding shortens the last atom.
 */
public class Base64Codec extends CharacterDecoder {

    private static final String ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    @Override
    protected int bytesPerAtom() {
        return 4;
    }

    @Override
    protected int bytesPerLine() {
        return 72;
    }

    @Override
    protected void decodeAtom(PushbackInputStream inStream, OutputStream outStream, int l)
            throws IOException {
        // Holds the 6-bit value of each of the four characters; -1 marks an '=' so the writes
        // below know where to stop.
        int[] value = new int[4];
        int count = 0;
        while (count < 4) {
            int c = inStream.read();
            if (c == -1) {
                // Running out before the first character ends the data cleanly; running out
                // partway through an atom is an error.
                if (count == 0) throw new EndOfDataException();
                throw new CodecException("Base64: incomplete atom");
            }
            // Whitespace does not count toward the four characters.
            if (c == '\n' || c == '\r' || c == ' ' || c == '\t') continue;
            if (c == '=') {
                value[count++] = -1;
                continue;
            }
            int v = ALPHABET.indexOf(c);
            if (v < 0) throw new CodecException("Base64: bad character " + (char) c);
            value[count++] = v;
        }
        if (value[0] < 0 || value[1] < 0) throw new CodecException("Base64: bad padding");
        // Example: "TWE=" gives 19, 22, 4 and -1, so bytes 77 and 97 are written and the padded
        // fourth slot returns early.
        outStream.write((value[0] << 2) | (value[1] >> 4));
        if (value[2] < 0) return;
        outStream.write(((value[1] & 0xf) << 4) | (value[2] >> 2));
        if (value[3] < 0) return;
        outStream.write(((value[2] & 0x3) << 6) | value[3]);
    }

    public byte[] decode(String content) throws IOException {
        return decodeBuffer(content);
    }
}
