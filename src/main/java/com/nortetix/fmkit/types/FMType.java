package com.nortetix.fmkit.types;

import com.nortetix.fmkit.JackInputStream;
import com.nortetix.fmkit.JackOutputStream;
import com.nortetix.fmkit.PluginBridge2;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;

import org.jetbrains.annotations.Nullable;

/**
 * A FileMaker value. On the pipe a value is a type byte and its data: 0 empty; 1 text (UTF-16
 * string); 2 number (its decimal text); 3 timestamp (long, milliseconds since 1970); 4 container
 * (file name and byte array).
 */
public abstract class FMType {
    static final byte EMPTY = 0, TEXT = 1, NUMBER = 2, TIMESTAMP = 3, CONTAINER = 4;

    /**
     * The value as Java sees it: String, BigDecimal, Date, FMData or null.
     */
    public abstract @Nullable Object getValue();

    abstract void writeData(JackOutputStream out) throws IOException;

    abstract byte getTypeByte();

    public void writeTo(JackOutputStream out) throws IOException {
        out.writeByte(getTypeByte());
        writeData(out);
    }

    public static FMType readFrom(JackInputStream in) throws IOException {
        byte type = in.readByte();
        return switch (type) {
            case EMPTY -> new FMText(null, null);
            case TEXT -> new FMText(null, in.readUTF16String());
            case NUMBER -> new FMNumber(new BigDecimal(in.readUTF16String()));
            case TIMESTAMP -> timestamp(new Date(in.readLong()));
            case CONTAINER -> new FMData(in.readUTF16String(), in.readByteArray());
            default -> throw new IOException("Unknown FileMaker value type " + type);
        };
    }

    /**
     * The FileMaker type that fits the Java value: text, number (also for booleans), timestamp,
     * or empty for null.
     */
    public static FMType bestTypeForJavaObject(@Nullable PluginBridge2 context, @Nullable Object value) {
        if (value instanceof Number number) {
            return new FMNumber(number);
        } else if (value instanceof Boolean bool) {
            return new FMNumber(bool);
        } else if (value instanceof Date date) {
            return timestamp(date);
        }
        return new FMText(context, value == null ? null : value.toString());
    }

    private static FMType timestamp(Date date) {
        return new FMType() {
            public Object getValue() {
                return date;
            }

            void writeData(JackOutputStream out) throws IOException {
                out.writeLong(date.getTime());
            }

            byte getTypeByte() {
                return TIMESTAMP;
            }
        };
    }

    @Override
    public String toString() {
        return String.valueOf(getValue());
    }
}
