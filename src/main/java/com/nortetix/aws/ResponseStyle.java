package com.nortetix.aws;

/**
 * How the body of an AWS answer is read: parsed as XML or JSON, kept as raw bytes, or ignored.
 */
public enum ResponseStyle {
    xml, json, raw, none
}
