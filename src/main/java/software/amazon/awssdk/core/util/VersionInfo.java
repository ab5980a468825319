package software.amazon.awssdk.core.util;

/**
 * Version of the SDK.
 */
public final class VersionInfo {

    /**
     * A compile-time constant, so callers embed this value when compiled.
     */
    public static final String SDK_VERSION = "2.22.3";

}
