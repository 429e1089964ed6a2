/*
 * Turns a throwable and its cause chain into one text block that lists the root cause first and
 * then each wrapper outward, with every entry after the root prefixed " Caused by: ". Each entry's
 * frames are the first block of "at" lines from its own printed trace. Each entry except the
 * outermost then drops the frames it shares with the next outer throwable, matched position by
 * position from the bottom; the outermost keeps all its frames.
 */
package com.selbevia.midunovel.base.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Formats the cause chain of a throwable as text
 */
public class StackTraceFormatter {
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    static public String formatStackTrace(Throwable cause) {
        List<Throwable> throwablesList = new ArrayList<Throwable>();
        // Collects the chain from the given throwable down to its root and stops at a cause
        // already seen, so a cyclic chain ends; the argument must not be null.
        while (cause != null && !throwablesList.contains(cause)) {
            throwablesList.add(cause);
            cause = cause.getCause();
        }

        final int rootCauseIndex = throwablesList.size() - 1;
        List<String> allLines = new ArrayList<>();
        List<String> trace = getStackLines(throwablesList.get(rootCauseIndex));
        // Runs i from the root index down to 0; each pass fetches the next outer trace before
        // trimming the current one against it.
        for (int i = rootCauseIndex + 1; --i >= 0; ) {
            List<String> nextTrace = trace;
            if (i != 0) {
                trace = getStackLines(throwablesList.get(i - 1));
                removeCommonFrames(nextTrace, trace);
            }
            if (i == rootCauseIndex) {
                allLines.add(throwablesList.get(i).toString());
            } else {
                allLines.add(" Caused by: " + throwablesList.get(i).toString());
            }
            allLines.addAll(nextTrace);
        }
        StringBuilder sb = new StringBuilder();
        for (String l : allLines) {
            sb.append(l).append(LINE_SEPARATOR);
        }
        return sb.toString();
    }

    private static List<String> getStackLines(final Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        throwable.printStackTrace(pw);
        String stackTrace = sw.toString();
        // StringTokenizer splits on each separator character on its own and drops empty tokens.
        StringTokenizer st = new StringTokenizer(stackTrace, LINE_SEPARATOR);
        List<String> lines = new ArrayList<String>();
        boolean foundStackTrace = false;
        while (st.hasMoreTokens()) {
            String line = st.nextToken();

            // frame lines are only whitespace before "at"; stop after the first block of frames
            if (line.indexOf("at") != -1 && line.substring(0, line.indexOf("at")).trim().isEmpty()) {
                foundStackTrace = true;
                lines.add(line);
            } else if (foundStackTrace) {
                break;
            }
        }

        return lines;
    }

    /**
     * Removes from the first trace every frame that equals the frame at the same
     * position, counted from the end, in the second trace.
     *
     * @param parentTrace The trace to shorten
     * @param currentTrace The trace to compare with
     */
    private static void removeCommonFrames(
            final List<String> parentTrace,
            final List<String> currentTrace) {
        // Both indices move together whether or not the frames match, and removing from the end
        // never shifts positions still to be visited; for example, parent [a, b, c, main] against
        // current [x, c, main] leaves [a, b].
        int parentIndex = parentTrace.size() - 1;
        int currentIndex = currentTrace.size() - 1;
        while (parentIndex >= 0 && currentIndex >= 0) {
            String parentFrame = parentTrace.get(parentIndex);
            String currentFrame = currentTrace.get(currentIndex);
            if (parentFrame.equals(currentFrame)) {
                parentTrace.remove(parentIndex);
            }
            parentIndex--;
            currentIndex--;
        }
    }
}
