package stubs;

import com.nortetix.fmkit.CodeToChild;
import com.nortetix.fmkit.CodeToParent;
import com.nortetix.fmkit.JackInputStream;
import com.nortetix.fmkit.JackOutputStream;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMNumber;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMType;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN for FileMaker and its native plug-in part, which start the plug-in's Java side as a
 * child process and drive it over stdin/stdout. This host starts com.nortetix.fmkit.PipeChild
 * with this program's class path and the -D settings it is given, sends init and prints the
 * functions the plug-in registers. Then it reads one line at a time from its input:
 * <ul>
 * <li>a function call, such as {@code CMAddRecipient("a@example.com, b@example.com")}, with text
 * ("..."), number, {@code date(2024-05-01)}, {@code timestamp(2024-05-01T10:30)} and
 * {@code file(/path)} (a container read from a file) arguments; it prints the result, or the
 * error (from the plug-in's ...LastError function) and, when error capture is off, has the error
 * dialog shown;</li>
 * <li>idle, configure, guiToBack, sessionEnded, fileShutdown, threadEnded: those messages;</li>
 * <li>pause N: waits N seconds, as a script's Pause step does;</li>
 * <li>blank lines and lines starting with # are skipped.</li>
 * </ul>
 * At the end of its input it sends shutdown.
 * <p>
 * Start: java -cp ... stubs.FileMakerHost [-Dsetting=value ...] &lt; calls.txt
 */
public class FileMakerHost {
    private static final String PLUGIN_ID = "blkE";
    private static final long THREAD_ID = 1, SESSION_ID = 1, FILE_ID = 1;
    /** doFunction's result code after which FileMaker shows the error dialog. */
    private static final int ERROR_SHOW_DIALOG = 1;

    private final Process child;
    private final JackInputStream fromChild;
    private final JackOutputStream toChild;
    private final PrintStream out;
    private final Map<String, Short> functionIds = new LinkedHashMap<>();
    private List<FMType> arguments = List.of();
    private FMType result;

    public FileMakerHost(List<String> settings, PrintStream out) throws IOException {
        this.out = out;
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path")));
        command.addAll(settings);
        command.add("com.nortetix.fmkit.PipeChild");
        child = new ProcessBuilder(command).start();
        fromChild = new JackInputStream(child.getInputStream());
        toChild = new JackOutputStream(child.getOutputStream());
        Thread errors = new Thread(() -> copyLog(child.getErrorStream()), "child stderr");
        errors.setDaemon(true);
        errors.start();
        String hello = fromChild.readUTF();
        if (!hello.equals("IMALIVE")) {
            throw new IOException("The child did not start: " + hello);
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        FileMakerHost host = new FileMakerHost(List.of(args), System.out);
        int exitCode = host.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        System.exit(exitCode);
    }

    /**
     * Sends init, runs every line of the input and shuts the plug-in down; returns the child's
     * exit code.
     */
    public int run(BufferedReader input) throws IOException, InterruptedException {
        Path logFile = Files.createTempDirectory("filemaker-host").resolve("plugin.log");
        out.println("Plug-in log: " + logFile);
        int initResult = send(CodeToChild.init, body -> {
            body.writeShort(1);
            body.writeUTF16String("FileMaker host stand-in");
            body.writeLong(1);
            body.writeBoolean(false);
            body.writeUTF16String(new File(".").getAbsolutePath());
            body.writeUTF16String(logFile.toString());
            body.writeShort(0);
            body.writeInt((int) ProcessHandle.current().pid());
        });
        out.println("init: " + (initResult == 1 ? "ok" : "failed (" + initResult + ")"));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                out.println("> " + line);
                runLine(line);
            }
        }
        out.println("shutdown: " + send(CodeToChild.shutdown, body -> body.writeBoolean(false)));
        toChild.close();
        if (!child.waitFor(30, TimeUnit.SECONDS)) {
            child.destroy();
        }
        return child.waitFor();
    }

    private void runLine(String line) throws IOException {
        switch (line) {
            case "idle" -> out.println("idle: " + send(CodeToChild.doIdle, body -> {
                body.writeByte(0);
                body.writeBoolean(false);
            }));
            case "configure" -> out.println("configure: " + send(CodeToChild.configure, body -> body.writeBoolean(false)));
            case "guiToBack" -> out.println("guiToBack: " + send(CodeToChild.guiToBack, body -> { }));
            case "sessionEnded" -> notice(CodeToChild.sessionEnded, body -> { });
            case "fileShutdown" -> notice(CodeToChild.fileShutdown, body -> { });
            case "threadEnded" -> notice(CodeToChild.threadEnded, body -> body.writeLong(THREAD_ID + 1));
            default -> {
                if (line.startsWith("pause ")) {
                    pause(Double.parseDouble(line.substring(6)));
                } else {
                    call(line);
                }
            }
        }
    }

    /** Waits, as a script's Pause step does, so that the plug-in's background work can go on. */
    private static void pause(double seconds) {
        try {
            Thread.sleep((long) (seconds * 1000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void call(String line) throws IOException {
        int open = line.indexOf('(');
        String name = (open == -1 ? line : line.substring(0, open)).trim();
        Short id = functionIds.get(name);
        if (id == null) {
            out.println("No such function: " + name);
            return;
        }
        int code = callFunction(id, open == -1 ? List.of() : parseArguments(line.substring(open + 1, line.lastIndexOf(')'))));
        if (code == 0) {
            out.println(result == null ? "(no result)" : String.valueOf(result.getValue()));
            return;
        }
        String lastError = functionIds.keySet().stream().filter(f -> f.endsWith("LastError")).findFirst()
            .map(f -> callFunction(functionIds.get(f), List.of()) == 0 && result != null ? String.valueOf(result.getValue()) : "")
            .orElse("");
        out.println("Error " + code + ": " + lastError);
        if (code == ERROR_SHOW_DIALOG) {
            send(CodeToChild.showErrorDialog, body -> {
                body.writeUTF16String("CloudMail");
                body.writeUTF16String(lastError);
                body.writeInt(0);
                body.writeBoolean(false);
            });
            out.println("(error dialog shown)");
        }
    }

    private int callFunction(short id, List<FMType> args) {
        arguments = args;
        result = null;
        try {
            return send(CodeToChild.doFunction, body -> {
                body.writeShort(id);
                body.writeInt(args.size());
                for (int n = 0; n < args.size(); n++) {
                    body.writeLong(n);
                }
                body.writeLong(0);
                body.writeBoolean(false);
                body.writeBoolean(false);
            });
        } catch (IOException e) {
            throw new IllegalStateException("The pipe to the plug-in broke", e);
        }
    }

    /**
     * Arguments separated by commas outside quotes: "text" (\" and \\ escaped), a number,
     * date(yyyy-mm-dd), timestamp(yyyy-mm-ddThh:mm[:ss]) or file(path).
     */
    static List<FMType> parseArguments(String text) throws IOException {
        List<FMType> result = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c) || c == ',') {
                i++;
            } else if (c == '"') {
                StringBuilder value = new StringBuilder();
                for (i++; text.charAt(i) != '"'; i++) {
                    value.append(text.charAt(i) == '\\' ? text.charAt(++i) : text.charAt(i));
                }
                i++;
                result.add(new FMText(null, value.toString()));
            } else {
                int end = text.indexOf(',', i);
                int close = text.indexOf(')', i);
                if (close != -1 && (end == -1 || close < end)) {
                    end = close + 1;
                }
                if (end == -1) {
                    end = text.length();
                }
                result.add(value(text.substring(i, end).trim()));
                i = end;
            }
        }
        return result;
    }

    private static FMType value(String token) throws IOException {
        if (token.startsWith("date(")) {
            LocalDate date = LocalDate.parse(token.substring(5, token.length() - 1));
            return FMType.bestTypeForJavaObject(null, Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant()));
        } else if (token.startsWith("timestamp(")) {
            LocalDateTime time = LocalDateTime.parse(token.substring(10, token.length() - 1));
            return FMType.bestTypeForJavaObject(null, Date.from(time.atZone(ZoneId.systemDefault()).toInstant()));
        } else if (token.startsWith("file(")) {
            Path path = Path.of(token.substring(5, token.length() - 1));
            return new FMData(path.getFileName().toString(), Files.readAllBytes(path));
        }
        return new FMNumber(new BigDecimal(token));
    }

    /** Writes the body of a message to the child. */
    private interface Body {
        void write(JackOutputStream body) throws IOException;
    }

    private void header(CodeToChild code) throws IOException {
        toChild.writeLong(THREAD_ID);
        toChild.writeLong(SESSION_ID);
        toChild.writeLong(FILE_ID);
        toChild.writeShort(code.ordinal());
        toChild.writeUTF16String(PLUGIN_ID);
    }

    /** Sends a message that the child does not answer. */
    private void notice(CodeToChild code, Body body) throws IOException {
        write(code, body);
        out.println(code + " sent");
    }

    private void write(CodeToChild code, Body body) throws IOException {
        header(code);
        body.write(toChild);
        toChild.writeByte(-1);
        toChild.flush();
    }

    /**
     * Sends a message and answers the child's callbacks until it reports the message finished;
     * returns the child's result code.
     */
    private int send(CodeToChild code, Body body) throws IOException {
        write(code, body);
        while (true) {
            long threadId = fromChild.readLong();
            expectSeparator();
            CodeToParent reply = CodeToParent.values()[fromChild.readShort()];
            Body answer = none -> { };
            switch (reply) {
                case finished -> {
                    int resultCode = fromChild.readInt();
                    expectSeparator();
                    return resultCode;
                }
                case registerFunction -> {
                    short id = fromChild.readShort();
                    String name = fromChild.readUTF16String();
                    String prototype = fromChild.readUTF16String();
                    short min = fromChild.readShort();
                    short max = fromChild.readShort();
                    boolean inScriptSteps = fromChild.readBoolean();
                    functionIds.put(name, id);
                    out.println("Registered " + prototype + " [id " + id + ", " + min + ".." + (max == -1 ? "any" : max)
                        + " parameters" + (inScriptSteps ? "" : ", not in script steps") + "]");
                }
                case getParameter -> {
                    int index = (int) fromChild.readLong();
                    FMType value = index < arguments.size() ? arguments.get(index) : new FMText(null, null);
                    answer = value::writeTo;
                }
                case setResult -> {
                    fromChild.readLong();
                    result = FMType.readFrom(fromChild);
                }
            }
            expectSeparator();
            toChild.writeLong(threadId);
            toChild.writeLong(SESSION_ID);
            toChild.writeLong(FILE_ID);
            toChild.writeShort(CodeToChild.callbackResult.ordinal());
            toChild.writeUTF16String(PLUGIN_ID);
            answer.write(toChild);
            toChild.writeByte(-1);
            toChild.flush();
        }
    }

    private void expectSeparator() throws IOException {
        byte separator = fromChild.readByte();
        if (separator != -1) {
            throw new IOException("Expected the -1 separator from the child, got " + separator);
        }
    }

    /** Copies the child's console output, which ends each write with 0x0b 0x0c, to stderr. */
    private static void copyLog(InputStream in) {
        try {
            byte[] buffer = new byte[8192];
            for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                String text = new String(buffer, 0, count, StandardCharsets.UTF_8).replace("\u000b\u000c", "");
                System.err.print(text);
            }
        } catch (IOException ignored) {
            // the child is gone
        }
    }
}
