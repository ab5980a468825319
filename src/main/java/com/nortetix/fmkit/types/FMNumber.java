/*
 * Holds a number as an exact BigDecimal, with booleans as 1 or 0, and writes it to the pipe as
 * plain decimal UTF-16 text.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.JackOutputStream;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * A number value; a boolean is 1 or 0.
 */
public class FMNumber extends FMType {
    private final BigDecimal number;

    public FMNumber(Number number) {
        // Parsing toString keeps a Double 0.1 as exactly 0.1.
        this.number = new BigDecimal(number.toString());
    }

    public FMNumber(boolean value) {
        this(value ? 1 : 0);
    }

    @Override
    public BigDecimal getValue() {
        return number;
    }

    @Override
    void writeData(JackOutputStream out) throws IOException {
        // toPlainString writes 1E+3 as 1000.
        out.writeUTF16String(number.toPlainString());
    }

    @Override
    byte getTypeByte() {
        return NUMBER;
    }
}
