package com.norsaria.modules.integrations;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads report, HelpOp and store delivery lines out of the log stream of the
 * logger it is installed on and forwards them to the Discord relay.
 *
 * The patterns below mirror the wording of those log lines ({@code [HelpOp]},
 * {@code [Report #..]} and {@code [Store] Delivered..}); a line that does not
 * fit is simply ignored.
 */
final class LogTail extends Handler {

    /**
     * Group 1 is the report number, 2 the reporter, 3 the target and 4 the text. DOTALL lets that
     * text run over several lines, and find() allows a prefix before the marker.
     */
    private static final Pattern REPORT = Pattern.compile(
            "\\[Report #(\\d+)] (\\S+) -> (\\S+): (.*)", Pattern.DOTALL);
    private static final Pattern HELPOP = Pattern.compile(
            "\\[HelpOp] (\\S+): (.*)", Pattern.DOTALL);
    private static final Pattern STORE = Pattern.compile(
            "\\[Store] Delivered order (\\S+) \\((\\S+)\\) to (\\S+): (.*?) - (\\d+) command\\(s\\) run\\.",
            Pattern.DOTALL);

    private final DiscordRelay relay;
    private final Logger logger;

    LogTail(DiscordRelay relay, Logger logger) {
        this.relay = relay;
        this.logger = logger;
    }

    void install() {
        logger.addHandler(this);
    }

    void uninstall() {
        logger.removeHandler(this);
    }

    @Override
    public void publish(LogRecord record) {
        String line = record == null ? null : record.getMessage();
        // Cheap pre-filter first - most lines carry none of these markers and
        // must not pay for regex matching.
        if (line == null || line.indexOf('[') < 0) return;
        try {
            Matcher m;
            // Each regex only runs after its marker is present. A line carrying several markers is
            // relayed once, by the first branch that matches.
            if (line.contains("[Report #") && (m = REPORT.matcher(line)).find()) {
                relay.report(m.group(1), m.group(2), m.group(3), m.group(4));
            } else if (line.contains("[HelpOp]") && (m = HELPOP.matcher(line)).find()) {
                relay.helpop(m.group(1), m.group(2));
            } else if (line.contains("[Store] Delivered order") && (m = STORE.matcher(line)).find()) {
                relay.store(m.group(1), m.group(2), m.group(3), m.group(4), m.group(5));
            }
        } catch (Exception ignored) {
            // A log handler must never throw.
        }
    }

    @Override public void flush() {}
    @Override public void close() {}
}
