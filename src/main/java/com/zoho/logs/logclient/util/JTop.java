/*
 * Samples per-thread CPU usage of a running JVM by combining two external commands. Each round
 * first runs jstack on the given pid to fill a shared static map from decimal native thread id to
 * Java thread name. It then runs one batch pass of top in thread mode and reprints that output
 * with each thread's name in place of the trailing "java" command column. jstack runs before top
 * so that top's rows can be looked up in the map. main repeats the pair a configurable number of
 * times and sleeps between rounds.
 */
package com.zoho.logs.logclient.util;

import com.zoho.logs.shaded.com.google.common.base.Charsets;
import com.zoho.logs.shaded.com.google.common.collect.Maps;
import com.zoho.logs.shaded.com.google.common.io.CharStreams;
import com.zoho.logs.shaded.com.google.common.io.LineProcessor;

import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JTop {
    /**
     * Captures the quoted thread name and the hex nid from a jstack thread header; for example
     * nid=0x1a2b yields 6699, the decimal id that top prints.
     */
    private static final Pattern JSTACK_PATTERN = Pattern.compile("[\"](?<ThreadName>.+)[\"].+nid=0x(?<ThreadIDHex>[0-9a-fA-F]+).+");
    /**
     * Matches a whole top row ending in "java": the leading spaces, the numeric thread id, then
     * every column up to the command.
     */
    private static final Pattern TOP_PATTERN = Pattern.compile("(?<space>\\s*)(?<ThreadID>[0-9]+)(?<rem>.+)(java)");
    private static final PrintStream OUT = System.out;
    private static boolean debug = false;

    /**
     * Each jstack pass adds to this map and nothing clears it, so ids from earlier rounds stay; an
     * id that top reports but jstack never listed looks up as null and prints as "null".
     */
    private static Map<String, String> threadIDVsThreadName = Maps.newHashMap();

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            printUsage();
            return;
        }
        String pid = args[0];
        // Converts seconds to milliseconds; arguments "1234 5" sleep 5000 ms between rounds.
        int interval = Integer.parseInt(args[1]) * 1000;

        int numThreads = Integer.parseInt(System.getProperty("numThread", "40"));
        int times = Integer.parseInt(System.getProperty("repetition", "1000"));
        String extraOpts = System.getProperty("extraOpts", "");
        debug = Boolean.parseBoolean(System.getProperty("debug", "false"));

        for (int i = 0; i < times; i++) {
            getThreadIDVsThreadNameFromJStack(pid);
            processTop(pid, extraOpts, threadIDVsThreadName, numThreads);
            Thread.sleep(interval);
        }

    }

    private static void processTop(String pid, String extraOpts, final Map<String, String> tIDVsTName, final int numThreads) throws Exception {
        debugMessage("Start top");
        // Runtime.exec splits this string on whitespace, so extraOpts may carry several top flags.
        String topCmd = "top -p " + pid + " -H -b -n 1 " + extraOpts;
        Process exec = Runtime.getRuntime().exec(topCmd);
        // The timeout result is kept so that a top process still running can be destroyed after
        // its output has been read; a nonzero exit throws instead.
        boolean completed = waitForProcessCompletion(exec, "Top");
        debugMessage("End top");

        InputStreamReader reader = new InputStreamReader(exec.getInputStream(), Charsets.UTF_8);
        clearScreen();
        infoMessage(OffsetDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME) + "  :  " + topCmd);
        CharStreams.readLines(reader, new LineProcessor<String>() {
            private boolean startProcess = false;
            private int count = 0;

            @Override
            public String getResult() {
                return null;
            }

            @Override
            public boolean processLine(String line) {
                if (startProcess) {
                    count++;
                    Matcher matcher = TOP_PATTERN.matcher(line);
                    if (matcher.matches()) {
                        String tid = matcher.group("ThreadID");
                        String space = matcher.group("space");
                        infoMessage((space == null ? "" : space) + tid + matcher.group("rem") + tIDVsTName.get(tid) + " [java]");
                    } else {
                        infoMessage(line);
                    }
                    // count includes rows that did not match; returning false stops readLines, so
                    // at most numThreads rows follow the header, 40 by default.
                    return count < numThreads;
                }
                // Lines before the first one containing "PID" are top's summary and are printed
                // unchanged.
                if (line.contains("PID")) {
                    startProcess = true;
                    // The header is relabeled because each row prints the thread name where
                    // COMMAND was and appends "[java]".
                    line = line.replace("COMMAND", "THREAD_NAME");
                    line += "\t[COMMAND]";
                }
                infoMessage(line);
                return true;
            }
        });
        reader.close();
        if (!completed) {
            exec.destroy();
        }
    }

    private static void getThreadIDVsThreadNameFromJStack(String pid) throws Exception {
        debugMessage("Start jstack");
        Process exec = Runtime.getRuntime().exec("jstack " + pid);
        boolean completed = waitForProcessCompletion(exec, "JStack");
        debugMessage("End jstack");
        InputStreamReader reader = new InputStreamReader(exec.getInputStream(), Charsets.UTF_8);
        CharStreams.readLines(reader, new LineProcessor<String>() {
            @Override
            public String getResult() {
                return null;
            }

            @Override
            public boolean processLine(String line) {
                if (line.contains("nid")) {
                    Matcher matcher = JSTACK_PATTERN.matcher(line);
                    if (!matcher.matches()) {
                        infoMessage("match failed for :" + line);
                        return true;
                    }
                    String threadName = matcher.group("ThreadName");
                    String threadIDHex = matcher.group("ThreadIDHex");
                    // The hex nid becomes a decimal string key so that it equals the id column top
                    // prints.
                    int threadID = Integer.parseInt(threadIDHex, 16);

                    threadIDVsThreadName.put(threadID + "", threadName);
                }
                return true;
            }
        });
        reader.close();
        if (!completed) {
            exec.destroy();
        }
    }

    private static void infoMessage(String message) {
        OUT.println(message);
    }

    private static void debugMessage(String message) {
        if (debug) {
            OUT.println(message);
        }
    }

    private static void printUsage() {
        infoMessage("Usage: [<options>] JTop <pid> <interval in sec>");
        infoMessage("");
        infoMessage("Options:");
        infoMessage("-DnumThread=<>; number of thread info to display (Default 40)");
        infoMessage("-DextraOpts=<>; extra Option to pass to top cmd");
        infoMessage("-Ddebug=<>; print debug info (Default false)");
        infoMessage("-Drepetition=<>; Number of times to refresh the info before quitting (Default 1000)");
        infoMessage("");
        infoMessage("Note: $JAVA_HOME/bin must be in PATH variable");


    }

    private static void clearScreen() {
        // ANSI cursor-home and erase-display sequences, so each round redraws from the top of the
        // terminal.
        OUT.print("\033[H\033[2J");
        OUT.flush();
    }

    private static boolean waitForProcessCompletion(Process exec, String name) throws Exception {
        return waitForProcessCompletion(exec, name, 1000);
    }

    /**
     * Waits up to timeOut ms; on timeout returns false without killing the process, leaving that
     * to the caller after reading its output; throws if the process exited with a nonzero code.
     */
    private static boolean waitForProcessCompletion(Process exec, String name, long timeOut) throws Exception {
        boolean waitFor = exec.waitFor(timeOut, TimeUnit.MILLISECONDS);
        if (!waitFor) {
            debugMessage("ERROR!!! TimeOut " + timeOut + " reached for " + name);
            return false;
        }
        if (exec.exitValue() != 0) {
            throw new Exception(name + " quit abnormally!!!");
        }
        return true;
    }
}
