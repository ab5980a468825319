/*
 * Connects the pipe protocol to one plug-in object. The constructor checks the protocol version,
 * loads the plug-in and registers each function; each other public method handles one event from
 * the parent. The function list built at construction is the shared state, and doFunction indexes
 * it with the id sent at registration. Reading parameters and writing results are further
 * callbacks on the caller's thread id.
 */
package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMType;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.jetbrains.annotations.Nullable;

/**
 * Runs the plug-in for PipeChild. At init it loads the plug-in class named in
 * META-INF/services/com.nortetix.fmkit.NortetixPlugin and registers its @FMFunction methods with
 * FileMaker, sorted by name: the n-th is function id n. doFunction gets each parameter from
 * FileMaker, calls the method and hands its result back; an exception becomes the plug-in's last
 * error.
 */
public class PluginBridge2 {
    private static final Logger log = Logger.getLogger(PluginBridge2.class.getName());

    /** The version of the pipe protocol this bridge speaks. */
    static final short API_VERSION = 1;

    /** Result codes of doFunction: an error after which FileMaker shows the error dialog, or not. */
    static final short RESULT_OK = 0, RESULT_ERROR = 1, RESULT_ERROR_CAPTURED = 2;

    /**
     * Every registration, parameter read and result write goes to the parent through this.
     */
    private final PipeChild pipeChild;
    private final NortetixPlugin plugin;
    /**
     * The list index is the function id sent to FileMaker; the list is filled once in the
     * constructor and only read afterwards.
     */
    private final List<Method> functions = new ArrayList<>();

    public PluginBridge2(PipeChild pipeChild, String pathInfo, String logPath, short applicationType, short apiVersion,
                         String versionString, long instanceId, boolean unsafeCalls, long threadId)
        throws BadApiVersionException
    {
        // This check comes first, so a parent with another protocol version gets no registrations
        // and no plug-in is loaded.
        if (apiVersion != API_VERSION) {
            throw new BadApiVersionException("The parent speaks API version " + apiVersion + "; this child speaks " + API_VERSION);
        }
        this.pipeChild = pipeChild;
        // findFirst takes the first provider that ServiceLoader finds; any further ones are
        // ignored.
        plugin = ServiceLoader.load(NortetixPlugin.class).findFirst()
            .orElseThrow(() -> new IllegalStateException("No plug-in class is named in META-INF/services/" + NortetixPlugin.class.getName()));
        // The context is set before anything can call the plug-in, so getContext in
        // defaultLastError and defaultVersion returns this bridge.
        plugin.setContext(this);
        log.info("Loaded plug-in " + plugin.getShortId() + " (" + plugin.getClass().getName() + ") for FileMaker " + versionString);

        // getMethods returns public methods, inherited ones included, in no fixed order; sorting
        // by name keeps the ids the same from one run to the next.
        Arrays.stream(plugin.getClass().getMethods()).filter(m -> m.isAnnotationPresent(FMFunction.class))
            .sorted(Comparator.comparing(Method::getName)).forEach(functions::add);
        for (short id = 0; id < functions.size(); id++) {
            Method method = functions.get(id);
            FMFunction annotation = method.getAnnotation(FMFunction.class);
            String prototype = annotation.prototype().trim();
            // Example: prototype "to; subject{; body}" gives required "to; subject", so minParams
            // is 2, and removing the brace gives three parts, so maxParams is 3.
            String required = prototype.contains("{") ? prototype.substring(0, prototype.indexOf('{')) : prototype;
            // The isBlank check is needed because splitting an empty string yields one element,
            // which would count one required parameter where there is none.
            short minParams = (short) (required.isBlank() ? 0 : required.split(";").length);
            // A prototype that contains "..." makes maxParams -1, which means no maximum.
            short maxParams = prototype.contains("...") ? -1 : (short) (prototype.isBlank() ? 0 : prototype.replace("{", "").split(";").length);
            // Example: method send with prototype "to; subject" is registered as "send( to;
            // subject )".
            String fullPrototype = method.getName() + (prototype.isEmpty() ? "" : "( " + prototype + " )");
            // The lambda needs an effectively final local, so the loop counter is copied here.
            short functionId = id;
            // No reader is passed because the parent's answer to registerFunction is empty.
            pipeChild.callback(CodeToParent.registerFunction, threadId, out -> {
                out.writeShort(functionId);
                out.writeUTF16String(method.getName());
                out.writeUTF16String(fullPrototype);
                out.writeShort(minParams);
                out.writeShort(maxParams);
                out.writeBoolean(annotation.showInScriptSteps());
            }, null);
        }
    }

    public short doFunction(short functionId, long[] params, long resultHolderToken, boolean unsafeCalls, long threadId,
                            long sessionId, long fileId, boolean isGui) {
        Method method = functions.get(functionId);
        try {
            // Arguments are built inside the try, so an unsupported or mistyped parameter also
            // becomes the last error.
            Object result = method.invoke(plugin, arguments(method, params, threadId));
            // A result that is not an FMType, including the null a void method returns, sends no
            // setResult callback.
            if (result instanceof FMType value) {
                pipeChild.callback(CodeToParent.setResult, threadId, out -> {
                    out.writeLong(resultHolderToken);
                    value.writeTo(out);
                }, null);
            }
            return RESULT_OK;
        } catch (Exception e) {
            // Reflection wraps the method's own exception in InvocationTargetException; unwrapping
            // it gives the user the plug-in's message instead of the wrapper's.
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            // An exception without a message falls back to toString, such as
            // "java.lang.NullPointerException", so the stored last error is not null.
            String message = cause.getMessage() == null ? cause.toString() : cause.getMessage();
            log.log(Level.WARNING, method.getName() + " failed: " + message, cause);
            plugin.setLastError(message);
            // With error capture on, the returned code tells the parent not to show its error
            // dialog.
            return plugin.isErrorCapture() ? RESULT_ERROR_CAPTURED : RESULT_ERROR;
        }
    }

    /**
     * The method's arguments from FileMaker's parameters: text, boolean, date, file or container,
     * and a String... tail for the rest. Missing parameters are null.
     */
    private Object[] arguments(Method method, long[] params, long threadId) {
        Class<?>[] types = method.getParameterTypes();
        // Slots that are not assigned stay null, including any declared after a String[]
        // parameter.
        Object[] args = new Object[types.length];
        for (int n = 0; n < types.length; n++) {
            // A String[] parameter takes every remaining FileMaker parameter: with 5 parameters
            // and the array at index 2, it gets 3 values. The break stops the loop there.
            if (types[n] == String[].class) {
                // Math.max keeps the length at 0 when FileMaker passed fewer parameters than there
                // are fixed ones.
                String[] rest = new String[Math.max(0, params.length - n)];
                for (int r = 0; r < rest.length; r++) {
                    rest[r] = text(parameter(params[n + r], threadId));
                }
                args[n] = rest;
                break;
            }
            // Each parameter that is present costs one getParameter round trip to the parent.
            FMType value = n < params.length ? parameter(params[n], threadId) : null;
            Object raw = value == null ? null : value.getValue();
            if (types[n] == String.class) {
                args[n] = text(value);
            } else if (types[n] == boolean.class) {
                // A number is true when it is non-zero, so 0.0 is false. Anything else goes
                // through booleanForString with false as the default, so a missing parameter is
                // false.
                args[n] = raw instanceof BigDecimal number ? number.signum() != 0 : PluginUtils.booleanForString(text(value), false);
            } else if (types[n] == Date.class) {
                // A null value passes the check, so an omitted date parameter arrives as null.
                if (raw != null && !(raw instanceof Date)) {
                    throw new IllegalArgumentException(method.getName() + " expects a date or timestamp as parameter " + (n + 1));
                }
                args[n] = raw;
            } else if (types[n] == FMData.class) {
                // A container arrives as FMData. Any other value, such as text, is taken as a file
                // path through its toString.
                args[n] = raw instanceof FMData data ? data : raw == null ? null : new FMData(raw.toString());
            } else {
                // Other declared types, such as int, fail only when the function is called, and
                // doFunction turns that failure into the last error.
                throw new IllegalStateException("Unsupported parameter type " + types[n] + " of " + method.getName());
            }
        }
        return args;
    }

    private FMType parameter(long token, long threadId) {
        return pipeChild.callback(CodeToParent.getParameter, threadId, out -> out.writeLong(token), FMType::readFrom);
    }

    private static @Nullable String text(@Nullable FMType value) {
        Object raw = value == null ? null : value.getValue();
        // toPlainString avoids exponent notation: a number stored as 1E+3 becomes "1000".
        return raw instanceof BigDecimal number ? number.toPlainString() : raw == null ? null : raw.toString();
    }

    public void showErrorDialog(String pluginName, String lastErrorString, int errorLevel, boolean isExpired,
                                long sessionId, long threadId) {
        // Swing cannot show a dialog without a display, so the message goes to the log instead of
        // raising HeadlessException.
        if (GraphicsEnvironment.isHeadless()) {
            log.warning("No display for the error dialog of " + pluginName + ": " + lastErrorString);
            return;
        }
        // A null parent centres the message box on the screen.
        JOptionPane.showMessageDialog(null, lastErrorString, pluginName, JOptionPane.ERROR_MESSAGE);
    }

    public void fmxIdle(short idleState, boolean unsafeCalls, long threadId, long sessionId) {
        log.finest("Idle " + idleState);
    }

    public void fmxDoAppPreferences(boolean unsafeCalls, long threadId) {
        // Only plug-ins that need a license have preferences; for any other plug-in, the configure
        // message does nothing.
        if (plugin instanceof RegisterablePlugin registerable) {
            registerable.configure();
        }
    }

    public void onSessionEnd(long sessionId, long threadId) {
        log.fine("Session " + sessionId + " ended");
    }

    public void onFileClose(long sessionId, long fileId) {
        log.fine("File " + fileId + " of session " + sessionId + " closed");
    }

    public void onThreadEnd(long threadId) {
        log.fine("Thread " + threadId + " ended");
    }

    public void fmxShutdown(boolean unsafeCalls, long threadId) {
        try {
            // A failed shutdown is only logged, so the IOException does not reach the caller.
            plugin.shutdown();
        } catch (IOException e) {
            log.log(Level.WARNING, "Plug-in shutdown failed", e);
        }
    }
}
