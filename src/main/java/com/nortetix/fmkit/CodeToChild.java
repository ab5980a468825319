package com.nortetix.fmkit;

/**
 * Messages from FileMaker's native plug-in part to this child process. The order of the
 * constants is the wire format: each is sent as its ordinal.
 */
public enum CodeToChild {
    init, doFunction, doIdle, configure, showErrorDialog, guiToBack, sessionEnded, fileShutdown, threadEnded,
    callbackResult, shutdown
}
