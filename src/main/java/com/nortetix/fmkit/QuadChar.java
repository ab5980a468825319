package com.nortetix.fmkit;

/**
 * The four-character id of a plug-in, such as "blkE".
 */
public record QuadChar(String chars) {
    public QuadChar {
        if (chars.length() != 4) {
            throw new IllegalArgumentException("A plug-in id has four characters: '" + chars + "'");
        }
    }

    @Override
    public String toString() {
        return chars;
    }
}
