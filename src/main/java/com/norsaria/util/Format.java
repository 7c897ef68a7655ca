package com.norsaria.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** Number, amount, name and duration formatting for messages. */
public final class Format {

    private static final ThreadLocal<DecimalFormat> NUMBER = ThreadLocal.withInitial(
            () -> new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.US)));
    private static final ThreadLocal<DecimalFormat> SHORT = ThreadLocal.withInitial(
            () -> new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US)));
    private static final String[] SUFFIXES = {"", "K", "M", "B", "T"};

    private Format() {
    }

    /** Grouped, at most two decimals, none when whole: {@code 1,250}, {@code 3.5}. */
    public static String number(double value) {
        return NUMBER.get().format(value);
    }

    /** Short form: {@code 950}, {@code 1.2K}, {@code 3.4M}; lower-cased it parses back with {@link #parseAmount}. */
    public static String compact(double value) {
        int index = 0;
        double scaled = value;
        while (Math.abs(scaled) >= 1000 && index < SUFFIXES.length - 1) {
            scaled /= 1000;
            index++;
        }
        return SHORT.get().format(scaled) + SUFFIXES[index];
    }

    /**
     * Reads an amount typed by a player: decimals with an optional k, m, b or t (thousand, million,
     * billion, trillion) suffix and optional grouping commas. Anything else gives -1.
     */
    public static double parseAmount(String input) {
        if (input == null) return -1;
        String text = input.trim().toLowerCase(Locale.ROOT).replace(",", "");
        double factor = 1;
        if (!text.isEmpty()) {
            switch (text.charAt(text.length() - 1)) {
                case 'k' -> factor = 1_000;
                case 'm' -> factor = 1_000_000;
                case 'b' -> factor = 1_000_000_000;
                case 't' -> factor = 1_000_000_000_000d;
                default -> { }
            }
            if (factor > 1) text = text.substring(0, text.length() - 1);
        }
        // Only plain decimals: no signs, exponents, hex, NaN or Infinity.
        if (!text.matches("\\d+(\\.\\d+)?|\\.\\d+")) return -1;
        return Double.parseDouble(text) * factor;
    }

    /** Rounds down to whole cents from the decimal digits, so "0.29" stays 0.29 and "2.999" gives 2.99. */
    public static double cents(double amount) {
        return Double.isFinite(amount)
                ? BigDecimal.valueOf(amount).setScale(2, RoundingMode.FLOOR).doubleValue() : amount;
    }

    /** {@code DIAMOND_SWORD} → {@code Diamond Sword}. */
    public static String pretty(String name) {
        StringBuilder out = new StringBuilder();
        for (String word : name.toLowerCase(Locale.ROOT).split("[_\\s]+")) {
            if (word.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    /** A duration in seconds as text, zero units left out: {@code 1d 2h 5m 10s}, {@code 4m}, {@code 0s}. */
    public static String time(long seconds) {
        if (seconds <= 0) return "0s";
        long days = seconds / 86_400;
        long hours = seconds % 86_400 / 3_600;
        long minutes = seconds % 3_600 / 60;
        long secs = seconds % 60;
        StringBuilder out = new StringBuilder();
        if (days > 0) out.append(days).append("d ");
        if (hours > 0) out.append(hours).append("h ");
        if (minutes > 0) out.append(minutes).append("m ");
        if (secs > 0) out.append(secs).append("s");
        return out.toString().trim();
    }
}
