/*
 * Runs as a child process that serves a parent over a byte pipe: requests arrive on standard input
 * and replies go out on the original standard output. A dispatch thread started by main loops in
 * run, reading each message header with receiveCommand and its body in run or handleMessage,
 * checking the trailing -1 separator, then handing the work to a single worker thread that calls
 * the PluginBridge2 instance and answers with sendMessage. Worker code that needs the parent
 * mid-call uses callback, which pairs with handleCallback through two shared maps. A shutdown
 * message moves the lifecycle from running through closing to shutdown.
 */
package com.nortetix.fmkit;

import com.nortetix.infrastructure.Platform;
import com.nortetix.misc.infrastructure.SimpleFormatterThreadsafe;
import com.nortetix.misc.infrastructure.ThreadDumpUtil;
import com.nortetix.thread.MyThreadFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PipeChild {

    private static final Logger log = Logger.getLogger(PipeChild.class.getName());

    /**
     * Sent as the init result code when the bridge cannot be created, in place of the API version
     * that a successful init returns.
     */
    private static final short BAD_VERSION = -1;
    /**
     * Only written to the log when console logging is set up.
     */
    private static final float THIS_VERSION = 1.01f;

    /**
     * Wraps the System.in captured at class initialisation. It is also the stream callback passes
     * to its receiver, so the callback thread and the dispatch thread read the same pipe in turn.
     */
    static final JackInputStream in = new JackInputStream(System.in);
    /**
     * Wraps the original System.out before the static block replaces it, so the pipe keeps working
     * after System.out is redirected to the log.
     */
    private static final JackOutputStream out = new JackOutputStream(System.out);

    @NotNull
    private static PrintStream getPrintStreamForLogging() {
        // Each chunk given to write(byte[],int,int) is copied into a new array that ends with a
        // newline followed by the bytes 0x0b and 0x0c, and is passed to the original System.err in
        // one call. For "abc" (len 3) the array is a, b, c, newline, 0x0b, 0x0c; for "abc\n" (len
        // 4) no extra newline is added and the result is the same six bytes.
        return new PrintStream(System.err) {
            @Override
            public void write(byte @NotNull [] buf, int off, int len) {
                final byte[] bufWithTerminator;
                // A zero-length write is dropped, which also keeps buf[off + len - 1] from reading
                // before the chunk.
                if (len == 0) {
                    return;
                }
                final boolean addNewline = buf[off + len - 1] != '\n';
                if (addNewline) {
                    // Three spare slots: the added newline and the two trailing bytes.
                    bufWithTerminator = new byte[len + 3];
                    System.arraycopy(buf, off, bufWithTerminator, 0, len);
                    bufWithTerminator[bufWithTerminator.length - 3] = '\n';
                } else {
                    // Two spare slots, since the chunk already ends with a newline.
                    bufWithTerminator = new byte[len + 2];
                    System.arraycopy(buf, off, bufWithTerminator, 0, len);
                }
                bufWithTerminator[bufWithTerminator.length - 2] = 0x0b;
                bufWithTerminator[bufWithTerminator.length - 1] = 0x0c;
                super.write(bufWithTerminator, 0, bufWithTerminator.length);
            }
        };
    }

    static {
        // Announces readiness on stderr, before it is redirected and so without the trailing
        // bytes, and then on the pipe; this runs when the class is first initialised, before main.
        System.err.print("IMALIVE");
        System.err.flush();

        try {
            out.writeUTF("IMALIVE");
            out.flush();
        } catch (IOException ioe) {
            // A failed write to the pipe aborts class initialisation, so main never runs.
            throw new RuntimeException(ioe);
        }

        // System.out carries the pipe to the parent, so anything printed to it
        // would corrupt the pipe. Both System.out and System.err are redirected
        // to a terminated logging stream on the original System.err.
        PrintStream printStream = getPrintStreamForLogging();
        System.setOut(printStream);
        System.setErr(printStream);

        log.info("Configured console logging for version " + THIS_VERSION);
    }

    /**
     * running: read messages. closing: a shutdown request was received, and messages are read only
     * while a callback is registered. shutdown: the worker finished the bridge shutdown and the
     * loop ends.
     */
    private enum LifeCycle {
        running,
        closing,
        shutdown
    }

    /**
     * Taken and released only by the dispatch thread, once per message; it is held from the header
     * read until that message's body and separator have been consumed, including, for
     * callbackResult, the part read by the callback thread.
     */
    private final ReentrantLock inputLock = new ReentrantLock();
    /**
     * Assigned on the worker thread while handling init; the other branches call it only from
     * tasks on that same single worker thread, which run after the init task in submission order.
     */
    private PluginBridge2 pluginBridge;
    /**
     * One worker thread, so all bridge calls run one at a time in the order the dispatch thread
     * submitted them.
     */
    private final ExecutorService pluginThread = Executors.newFixedThreadPool(1, new MyThreadFactory("PluginBridge worker"));
    /**
     * Maps a parent thread id to the monitor its callback thread waits on. The map itself is also
     * the monitor for lifecycle waits in run, so registration, removal and the shutdown transition
     * all notify it.
     */
    private final Map<Long, Object> threadsWaitingForCallback = new ConcurrentHashMap<>();
    /**
     * Hand-off slot: handleCallback puts the parsed callbackResult header here and callback
     * removes it, one entry per parent thread id.
     */
    private final Map<Long, MessageFromParent> activeCallbackResponses = new ConcurrentHashMap<>();
    /**
     * Written by the dispatch thread (closing) and the worker thread (shutdown), and read by the
     * dispatch loop.
     */
    private LifeCycle lifeCycle;

    /**
     * Starts the dispatch thread and returns; the new thread is non-daemon, so it keeps the
     * process alive.
     */
    public static void main(String[] args) throws InterruptedException {
        Thread mainThread = new Thread("Message dispatch thread") {
            @Override
            public void run() {
                new PipeChild().run();
            }
        };
        // An exception thrown out of run, such as the IllegalStateException for a pipe read
        // failure, an unknown code or a bad separator, ends the dispatch thread and is only logged
        // here.
        mainThread.setUncaughtExceptionHandler((thread, e) -> log.log(Level.SEVERE, "An uncaught exception occurred in thread " + thread.getName(), e));
        mainThread.start();
    }

    private PipeChild() {
    }

    private void run() {
        try {
            lifeCycle = LifeCycle.running;
            // Each pass either reads one message or, while closing, waits until a callback is
            // registered or the worker has set shutdown.
            while(lifeCycle != LifeCycle.shutdown) {
                final boolean expectMessage;
                if(lifeCycle == LifeCycle.running) {
                    expectMessage = true;
                } else {
                    synchronized (threadsWaitingForCallback) {
                        // Woken when callback registers or finishes a callback, and by the worker
                        // at the end of shutdown.
                        while(lifeCycle == LifeCycle.closing && threadsWaitingForCallback.isEmpty()) {
                            try {
                                threadsWaitingForCallback.wait();
                            } catch (InterruptedException e) {
                                // An interruption of the dispatch thread while closing exits the
                                // process at once.
                                System.exit(0);
                            }
                        }
                        // If there are no running callbacks and no more messages from parent,
                        // then it means we should shut down this PluginBridge.
                        expectMessage = !threadsWaitingForCallback.isEmpty();

                    }
                }
                if(expectMessage) {
                    // The lock stays held until the branch below has consumed the whole body and
                    // separator; for callbackResult it is released inside handleCallback.
                    obtainInputLock();
                    final MessageFromParent messageFromParent = receiveCommand();
                    final long threadId = messageFromParent.threadId;
                    if (messageFromParent.codeToChild == CodeToChild.shutdown) {
                        // The shutdown body is a single boolean, read before the separator.
                        boolean unsafeCalls = in.readBoolean();
                        log.info("Shutting down plug-in " + messageFromParent.quadChar.toString() + " on thread " + Thread.currentThread().getName() + " for parent thread: " + threadId);
                        consumeSeparator();
                        releaseInputLock();
                        // Called after the lock is released; it sets closing at once and queues
                        // the rest on the worker.
                        doShutdown(unsafeCalls, threadId);
                    } else if (messageFromParent.codeToChild == CodeToChild.sessionEnded) {
                        log.info("Shutting down session " + messageFromParent.sessionId + " on thread " + Thread.currentThread().getName() + " for parent thread: " + threadId);
                        // Session end and file close need only the header, so only the separator
                        // follows it.
                        consumeSeparator();
                        releaseInputLock();
                        pluginThread.submit(() -> pluginBridge.onSessionEnd(messageFromParent.sessionId, threadId));
                    } else if (messageFromParent.codeToChild == CodeToChild.fileShutdown) {
                        log.info("Shutting down file " + messageFromParent.fileId + " / session " + messageFromParent.sessionId + " on thread "
                                + Thread.currentThread().getName() + " for parent thread: " + threadId);
                        consumeSeparator();
                        releaseInputLock();
                        pluginThread.submit(() -> pluginBridge.onFileClose(messageFromParent.sessionId, messageFromParent.fileId));
                    } else if (messageFromParent.codeToChild == CodeToChild.threadEnded) {
                        // The threadEnded body carries the id of the thread that ended, separate
                        // from the header's requesting thread id.
                        final long threadThatEnded = in.readLong();
                        log.fine("Shutting down thread " + threadThatEnded + " on thread " + Thread.currentThread().getName() + " for parent thread: " + threadId);
                        consumeSeparator();
                        releaseInputLock();
                        pluginThread.submit(() -> pluginBridge.onThreadEnd(threadThatEnded));
                    } else if (messageFromParent.codeToChild == CodeToChild.callbackResult) {
                        log.fine("Handling callback for threadId " + threadId + " / session " + messageFromParent.sessionId +
                                " on thread " + Thread.currentThread().getName());
                        // The lock is not released here: handleCallback blocks until the waiting
                        // callback thread has read the body.
                        handleCallback(messageFromParent);
                    } else {
                        // All other codes, including unknown ones, go to handleMessage.
                        handleMessage(messageFromParent);
                    }
                }

            }
            // Reached once lifecycle is shutdown; interrupts any worker task still running and
            // drops queued ones without running them.
            pluginThread.shutdownNow();
        } catch (IOException ioe) {
            String message = "Could not read from stdin; process will exit";
            log.log(Level.SEVERE, message, ioe);
            // Converted to an unchecked exception, so it leaves the dispatch thread and reaches
            // main's uncaught-exception handler.
            throw new IllegalStateException(message);
        }
    }

    private void obtainInputLock() {
        inputLock.lock();
    }

    private void releaseInputLock() {
        inputLock.unlock();
    }

    /**
     * Reads the fixed header in the listed order into a new MessageFromParent; the body that
     * follows depends on the code and is read by the caller.
     */
    private MessageFromParent receiveCommand() throws IOException {
        // Read in this order:
        //  thread id
        //  session id
        //  file id
        //  code to child
        //  quad char

        MessageFromParent result = new MessageFromParent();

        final long parentThreadId = in.readLong();
        result.threadId = parentThreadId;
        log.fine("Parent thread id: " + parentThreadId);

        log.fine("Reading session id");
        result.sessionId = in.readLong();
        log.fine("Session id: " + result.sessionId);

        log.fine("Reading file id");
        result.fileId = in.readLong();
        log.fine("File id: " + result.fileId);

        log.fine("Reading code to child");
        short codeToChild = in.readShort();
        // The short is used as an index into CodeToChild.values(), so the parent must number codes
        // by declaration order; 0 is the first constant, and a negative or too-large value throws
        // ArrayIndexOutOfBoundsException.
        result.codeToChild = CodeToChild.values()[codeToChild];
        log.fine("Command: " + result.codeToChild.name());

        log.fine("Reading QuadChar");
        // The header ends with a UTF-16 string wrapped in a QuadChar; in run it is only logged,
        // for shutdown.
        result.quadChar = new QuadChar(in.readUTF16String());
        log.fine("QuadChar: " + result.quadChar);

        log.fine("Received message from PipeParent: " + result);

        return result;
    }

    /**
     * Runs on the dispatch thread. Because the worker is single-threaded, the queued shutdown task
     * runs only after every bridge task submitted earlier.
     */
    private void doShutdown(boolean unsafeCalls, long parentThreadId) throws IOException {
       // Setting closing before queuing the task makes the next loop pass stop reading messages
       // unless a callback is registered.
       lifeCycle = LifeCycle.closing;
        pluginThread.submit(() -> {
            // Dumps all thread stacks to the logging stream before the bridge shuts down.
            System.err.print(ThreadDumpUtil.dumpThreadStackTrace());
            log.info("End of PipeChild run loop");
            pluginBridge.fmxShutdown(unsafeCalls, parentThreadId); // Tells PluginBridge to clean up
            try {
                // Replies to the parent thread that requested shutdown; a send failure is logged
                // and shutdown continues.
                sendMessage(CodeToParent.finished, parentThreadId, writer -> writer.writeInt(0), Level.FINEST);
            } catch (IOException e) {
                log.log(Level.SEVERE, "Could not send finished message back to PipeParent", e);
            }
            // Shutdown is set before the notify so the woken dispatch loop sees it, leaves its
            // wait and ends.
            lifeCycle = LifeCycle.shutdown;
            synchronized (threadsWaitingForCallback) {
                threadsWaitingForCallback.notifyAll();
            }
            // On Windows the process exits here, from the worker; elsewhere the dispatch loop ends
            // and shuts down the worker.
            if(Platform.isWin()) {
                System.exit(0);
            }
        });
    }

    /**
     * Sends a callback message to the parent and blocks the calling thread (in most cases, the plug-in
     * worker thread) until the parent's callback response has arrived.
     * <P>
     * The dispatch thread in {@link #run()} keeps the {@link #inputLock} until this method has read the
     * response from the input stream, and only then continues reading further messages.
     */
    @SuppressWarnings("unchecked")
    public <E> E callback(
            CodeToParent codeToParent,
            long parentThreadId,
            PipeMessageSource messageToParent,
            PipeMessageReader<E> receiver) {
        try {
            // A fresh monitor per call; handleCallback looks it up by parent thread id to hand
            // over the response.
            Object lockObject = new Object();
            synchronized (threadsWaitingForCallback) {
                threadsWaitingForCallback.put(parentThreadId, lockObject);
                // Wakes the dispatch loop if it is waiting in the closing state, so it goes back
                // to reading and can receive this callback's response.
                threadsWaitingForCallback.notifyAll();
            }
            // Holding this monitor while sending means handleCallback, which synchronizes on the
            // same object, can only store the response once this thread is inside wait().
            synchronized (lockObject) {
                activeCallbackResponses.remove(parentThreadId); // Just in case any stragglers happen to be there
                sendMessage(codeToParent, parentThreadId, messageToParent, Level.FINE);
                log.fine("Sent callback message to parent: " + codeToParent);
                // Wait for response from main loop.
                while (!activeCallbackResponses.containsKey(parentThreadId)) {
                    try {
                        // wait releases the monitor, letting handleCallback enter, store the
                        // header and notify.
                        lockObject.wait();
                    } catch (InterruptedException e) {
                        // Interruptions are ignored because the response still has to be read from
                        // the pipe.
                        log.warning("Waiting for callback; ignoring interruption on thread " + Thread.currentThread().getName());
                    }
                }
                // Removing the entry is what handleCallback waits for, but it cannot see the
                // removal until this thread leaves the synchronized block after reading the body,
                // so the dispatch thread stays parked while the body is read from in.
                MessageFromParent messageFromParent = activeCallbackResponses.remove(parentThreadId);
                if (messageFromParent.codeToChild != CodeToChild.callbackResult) {
                    throw new IllegalStateException("Expected a callbackResult message from parent for message " +
                            codeToParent + ", but received " + messageFromParent + ". This error is fatal.");
                }
                E result = null;
                if (receiver != null) {
                    // With a null receiver no body is read, so the response must consist of the
                    // header and separator only; result stays null.
                    result = receiver.readMessage(in);
                }
                // The separator check confirms that the receiver consumed exactly the response
                // body.
                consumeSeparator();
                // The callback is done, so remove it:
                synchronized (threadsWaitingForCallback) {
                    // Deregistering and notifying lets a closing dispatch loop re-evaluate whether
                    // it still needs to read messages.
                    threadsWaitingForCallback.remove(parentThreadId);
                    threadsWaitingForCallback.notifyAll();
                }
                // Wakes handleCallback, which then sees the response gone and releases the input
                // lock once this block is left.
                lockObject.notifyAll();
                return result;
            }
        } catch (IOException e) {
            // Pipe failures are rethrown unchecked in the calling thread.
            throw new RuntimeException("IOException while reading/writing pipe to parent process. This is a fatal error.", e);
        }
    }

    /**
     * Runs on the dispatch thread while it still holds inputLock. It publishes the header to the
     * callback thread registered for the same parent thread id, then blocks until that thread has
     * taken it and read the body, so the dispatch thread never reads the next message from the
     * middle of this one.
     */
    private void handleCallback(MessageFromParent messageFromParent) {
        Object lockObject = threadsWaitingForCallback.get(messageFromParent.threadId);
        synchronized (lockObject) {
            activeCallbackResponses.put(messageFromParent.threadId, messageFromParent);
            lockObject.notifyAll();
            // The loop guards against wakeups that come before callback has removed the entry.
            while (activeCallbackResponses.containsKey(messageFromParent.threadId)) {
                try {
                    lockObject.wait();
                } catch (InterruptedException e) {
                    log.warning("Handling callback; ignoring interruption on thread " + Thread.currentThread().getName());
                }
            }
            /*
             * The input lock is released only after the waiting callback thread has taken its
             * response and read the rest of the message from the input stream.
             */
            releaseInputLock();
        }
    }

    /**
     * Reads the code-specific body on the dispatch thread, checks the separator and releases the
     * input lock before queuing the bridge call, so the next message can be read while the worker
     * runs. Each queued task answers with a finished message carrying an int result.
     */
    private void handleMessage(MessageFromParent message) throws IOException {
        CodeToChild codeToChild = message.codeToChild;
        long threadId = message.threadId;
        if (codeToChild == CodeToChild.doIdle) {
            // The idle state arrives as one byte and is widened to a short.
            short idleState = in.readByte();
            boolean unsafeCalls = in.readBoolean();
            consumeSeparator();
            releaseInputLock();
            pluginThread.submit(() -> {
                pluginBridge.fmxIdle(idleState, unsafeCalls, threadId, message.sessionId);
                try {
                    sendMessage(CodeToParent.finished, threadId, writer -> writer.writeInt(0), Level.FINEST);
                } catch (IOException e) {
                    log.log(Level.SEVERE, "Could not send finished message after doIdle", e);
                }
            });
        } else if (codeToChild == CodeToChild.showErrorDialog) {
            // Body order: plug-in name, error text, int error level, expired flag.
            String pluginName = in.readUTF16String();
            String lastErrorString = in.readUTF16String();
            int errorLevel = in.readInt();
            boolean isExpired = in.readBoolean();

            consumeSeparator();
            releaseInputLock();

            pluginThread.submit(() -> {
                pluginBridge.showErrorDialog(pluginName, lastErrorString, errorLevel, isExpired, message.sessionId, threadId);
                try {
                    sendMessage(CodeToParent.finished, threadId, writer -> writer.writeInt(0), Level.FINEST);
                } catch (IOException e) {
                    log.log(Level.SEVERE, "Could not send finished message after showErrorDialog", e);
                }
            });
        } else if (codeToChild == CodeToChild.doFunction) {
            log.fine("-> doFunction started on thread " + Thread.currentThread().getName() + " for parent thread: " + threadId);
            final short functionId;
            final long[] params;
            final long resultHolderToken;
            final boolean unsafeCalls;
            final boolean isGui;
            // sendMessage is synchronized on this instance too, so while this body is read no
            // thread can write a message to the parent.
            synchronized (this) {
                functionId = in.readShort();
                log.fine("functionId: " + functionId);
                // The body gives an int count followed by that many longs; for a count of 2, two
                // longs follow before the result holder token.
                params = new long[in.readInt()];
                for (int n = 0; n < params.length; n++) {
                    params[n] = in.readLong();
                }
                resultHolderToken = in.readLong();
                log.fine("resultHolderToken: " + resultHolderToken);
                unsafeCalls = in.readBoolean();
                log.fine("unsafeCalls: " + unsafeCalls);
                isGui = in.readBoolean();
                log.fine("isGui: " + isGui);

                consumeSeparator();
                releaseInputLock();
            }
            pluginThread.submit(() -> {
                // The bridge's short result code is sent back, widened to an int, in the finished
                // reply.
                short resultCode = pluginBridge.doFunction(functionId, params, resultHolderToken, unsafeCalls, threadId, message.sessionId, message.fileId, isGui);
                log.fine("<- doFunction finished function id: " + functionId + " on thread " + Thread.currentThread().getName() + " for parent thread: " + threadId);
                try {
                    sendMessage(CodeToParent.finished, threadId, writer -> writer.writeInt(resultCode), Level.FINEST);
                } catch (IOException e) {
                    log.log(Level.SEVERE, "Could not send finished message after doFunction", e);
                }
            });
        } else if (codeToChild == CodeToChild.guiToBack) {
            // guiToBack needs no bridge call, so the dispatch thread replies itself; sendMessage's
            // lock keeps this reply from interleaving with a worker reply.
            consumeSeparator();
            releaseInputLock();
            sendMessage(CodeToParent.finished, threadId, writer -> writer.writeInt(0), Level.FINEST);
        } else if (codeToChild == CodeToChild.configure) {
            boolean unsafeCalls = in.readBoolean();
            consumeSeparator();
            releaseInputLock();
            pluginThread.submit(() -> {
                pluginBridge.fmxDoAppPreferences(unsafeCalls, threadId);
                try {
                    sendMessage(CodeToParent.finished, threadId, writer -> writer.writeInt(0), Level.FINEST);
                } catch (IOException e) {
                    log.log(Level.SEVERE, "Could not send finished message after doAppPreferences", e);
                }
            });
        } else if (codeToChild == CodeToChild.init) {
            log.info("Init called on thread " + Thread.currentThread().getName());

            // Read data provided by the parent
            log.info("Reading api version");
            // Init body order: short API version, version string, long instance id, unsafe flag,
            // path info, log path, short application type, int process id.
            short apiVersion = in.readShort();
            log.info("API version: " + apiVersion);

            log.info("Reading version string");
            String versionString = in.readUTF16String();
            log.info("Version string: " + versionString);

            log.info("Reading instance id");
            long instanceId = in.readLong();
            log.info("Instance ID: " + instanceId);

            log.info("Country: " + Locale.getDefault().getCountry()
                    + " Locale: " + Locale.getDefault()
                    + " Language: " + Locale.getDefault().getDisplayLanguage()
            );
            log.info("Reading unsafe calls");
            boolean unsafeCalls = in.readBoolean();
            log.info("Unsafe calls: " + unsafeCalls);

            log.info("Reading path info");
            String pathInfo = in.readUTF16String();
            log.info("Path info: " + pathInfo);

            String logPath = in.readUTF16String();

            log.info("Reading application type");
            short applicationType = in.readShort();
            log.info("Application type: " + applicationType);

            log.info("Reading process identifier");
            int pid = in.readInt();
            log.info("Process identifier: " + pid);

            /*
             * We have to configure logging after we read the logPath because
             * we use the logPath to determine the log file location.
             */
            configureLogging(applicationType, logPath, pathInfo);
            consumeSeparator();
            // The lock is released only after configureLogging, so no further message is read
            // while the handlers are replaced.
            releaseInputLock();

            log.info("Init called with sessionId " + message.sessionId);
            // The bridge is built on the worker thread, so every later bridge call, all made on
            // that same thread, sees the assignment.
            pluginThread.submit(() -> {
                short resultCode;
                try {
                    pluginBridge = new PluginBridge2(PipeChild.this, pathInfo, logPath, applicationType, apiVersion, versionString, instanceId, unsafeCalls, threadId);
                    // On success the parent gets back the API version it sent; any failure,
                    // including BadApiVersionException, yields -1.
                    resultCode = apiVersion;
                } catch (BadApiVersionException e) {
                    log.log(Level.SEVERE, "BadVersionException", e);
                    resultCode = BAD_VERSION;
                } catch(Throwable t) {
                    log.log(Level.SEVERE, "Unexpected error while creating PluginBridge", t);
                    resultCode = BAD_VERSION;
                }

                // Copied into an effectively final local because the lambda below cannot capture
                // the reassigned resultCode.
                short finalResultCode = resultCode;
                try {
                    sendMessage(CodeToParent.finished, threadId, writer -> writer.writeInt(finalResultCode), Level.FINEST);
                } catch (IOException e) {
                    log.log(Level.SEVERE, "Could not send finished message after fmxInit", e);
                }
            });
        } else {
            // Not an IOException, so it escapes run's catch and ends the dispatch thread.
            throw new IllegalStateException("No child handler for code: " + codeToChild);
        }
    }

    /**
     * Installs a rotating file handler on the root logger, then, if a properties file exists in a
     * fixed per-platform directory, loads it; appType and pluginPath are not used here.
     */
    private void configureLogging(short appType, String nativeLogPath, String pluginPath) {
        final File logProperties;
        switch (Platform.current) {
            case mac:
                logProperties = new File("/Library/Application Support/PluginKit", "logging.properties");
                break;
            case windows:
                logProperties = new File("C:\\ProgramData\\ExampleVendor", "logging.properties");
                break;
            case linux:
                logProperties = new File("/opt/FileMaker/ExampleVendor/PluginKit", "logging.properties");
                break;
            default:
                // Any platform other than the three listed aborts init on the dispatch thread.
                throw new IllegalStateException("Unsupported platform " + Platform.current);
        }

        // Every ".log" in the native path becomes "_main_%g.log"; for /tmp/plugin.log the pattern
        // is /tmp/plugin_main_%g.log, where %g is the rotation generation, 0 to 4.
        String handlerPattern = nativeLogPath.replace(".log", "_main_%g.log");
        try {
            // 100 MiB (104857600 bytes) per file, five files, overwriting instead of appending.
            final long logLimit = 100 * 1024 * 1024;
            FileHandler fileHandler = new FileHandler(handlerPattern, logLimit, 5, false);
            fileHandler.setFormatter(new SimpleFormatterThreadsafe());
            // Make this handler apply for everything.
            Logger logger = Logger.getLogger("");
            // Removes every existing root handler, including any console one, so later records go
            // to this file unless the properties file changes that.
            Arrays.stream(logger.getHandlers()).forEach(logger::removeHandler);
            logger.addHandler(fileHandler);
        } catch (IOException e) {
            // The handler constructor is what fails, so the old root handlers have not been
            // removed and logging continues as before.
            log.log(Level.SEVERE, "Failed to create logging FileHandler with pattern " + handlerPattern);
        }

        if (logProperties.exists()) {
            try (InputStream configStream = new FileInputStream(logProperties)) {
                // readConfiguration resets the LogManager before applying the file, so handlers
                // and levels then come from the properties.
                LogManager.getLogManager().readConfiguration(configStream);
            } catch (IOException e) {
                log.log(Level.SEVERE, "Failed to load logging configuration", e);
            }
        }

        // One record per level shows in the log which levels pass the configured filters.
        log.finest("Finest logging");
        log.finer("Finer logging");
        log.fine("Fine logging");
        log.config("Config logging");
        log.info("Info logging");
        log.warning("Warning logging");
        log.severe("Severe logging");
    }

    /**
     * Every message from the parent ends with a -1 byte; any other value means reader and writer
     * disagree on the body layout. The IllegalStateException is unchecked and ends the dispatch
     * thread.
     */
    private void consumeSeparator() throws IOException {
        byte separator = in.readByte();
        if(separator != -1) {
            throw new IllegalStateException("Expected a -1 separator byte, but received " + separator + ". " +
                    "This probably indicates that the child did not consume the entire message.");
        }
    }

    /**
     * Header of one parent message, filled in by receiveCommand in wire order; threadId is the
     * parent's thread id, used to route replies and callback responses.
     */
    static class MessageFromParent {
        CodeToChild codeToChild;
        QuadChar quadChar;
        long sessionId;
        long fileId;
        long threadId;

        @Override
        public String toString() {
            return "MessageFromParent{" +
                    " threadId=" + threadId +
                    ", codeToChild=" + codeToChild +
                    ", quadChar=" + quadChar +
                    ", sessionId=" + sessionId +
                    ", fileId=" + fileId +
                    '}';
        }
    }

    /**
     * Synchronized so frames written by the worker, a callback thread and the dispatch thread
     * never interleave. The frame is the parent thread id, a -1 byte, the CodeToParent ordinal as
     * a short, the optional payload and a closing -1 byte, then a flush.
     */
    private synchronized void sendMessage(CodeToParent codeToParent, long parentThreadId, @Nullable PipeMessageSource source, Level logLevel) throws IOException {
        /*
         * The parent thread ID is sent first so the parent knows which
         * of its threads this message is meant for.
         */
        log.fine("Writing parent thread ID " + parentThreadId );
        out.writeLong(parentThreadId);
        log.fine("Writing separator after the parent thread ID");
        out.writeByte(-1);
        log.log(logLevel, "Sending message to parent: " + codeToParent +
                ", parent thread ID " + parentThreadId +
                " from thread " + Thread.currentThread().getName());
        // The ordinal is sent, so parent and child must declare the CodeToParent constants in the
        // same order.
        out.writeShort(codeToParent.ordinal());
        if(source != null) {
            // A null source sends a frame with no payload between the code and the closing
            // separator.
            source.writeTo(out);
        }
        log.fine("Writing separator for " + codeToParent.name() + " command");
        out.writeByte(-1);
        // Flushing per message makes each reply reach the parent without waiting for more output.
        out.flush();
    }
}
