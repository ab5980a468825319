/*
 * Holds a text value in which null stands for the empty value, so reading an EMPTY byte back
 * through FMType.readFrom gives null text again.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.JackOutputStream;
import com.nortetix.fmkit.PluginBridge2;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * A text value; null text is the empty value.
 */
public class FMText extends FMType {
    private final @Nullable String text;

    public FMText(@Nullable PluginBridge2 context, @Nullable String text) {
        this.text = text;
    }

    @Override
    public @Nullable String getValue() {
        return text;
    }

    @Override
    void writeData(JackOutputStream out) throws IOException {
        if (text != null) {
            out.writeUTF16String(text);
        }
    }

    @Override
    byte getTypeByte() {
        // Must match writeData, which writes no string for null, because an EMPTY byte carries no
        // data.
        return text == null ? EMPTY : TEXT;
    }
}
