package com.nortetix.fmkit;

/**
 * Messages from this child process to FileMaker's native plug-in part. The order of the
 * constants is the wire format: each is sent as its ordinal. All but finished are callbacks,
 * which the parent answers with a callbackResult message.
 * <ul>
 * <li>finished: the request is done; int result code.</li>
 * <li>registerFunction: short function id, name, prototype, short minimum and maximum parameter
 * count (-1: no maximum), boolean showInScriptSteps; empty answer.</li>
 * <li>getParameter: long parameter token; answered with the value (see FMType).</li>
 * <li>setResult: long result token and the value; empty answer.</li>
 * </ul>
 */
public enum CodeToParent {
    finished, registerFunction, getParameter, setResult
}
