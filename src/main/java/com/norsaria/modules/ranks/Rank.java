/*
 * Holds one rank's stored settings (name, weight, prefix, name style, chat color, permissions,
 * inherited ranks) together with the editor fields that generate the prefix and name style. load
 * reads a configuration section, taking the editor fields from its "editor" block or, when that
 * block is absent, approximating them from the stored prefix. rebuild must run after the editor
 * fields change so that prefix and nameStyle match them, and save writes both the generated
 * strings and the editor fields so a later load restores the same editor state. copy gives the
 * editor a separate instance to change.
 */
package com.norsaria.modules.ranks;

import com.norsaria.text.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;

/** One rank's definition, editable through the in-game editor and persisted to a configuration section. */
public final class Rank {

    /** How a rank's name is colored: a 2-stop gradient, one solid hex color, or plain white. */
    public enum NameMode { GRADIENT, SOLID, PLAIN }

    /**
     * Exactly "#" plus six hex digits; hexes uses find, so "#a855f7ff" yields "#a855f7", while
     * isHex needs the whole string to match.
     */
    private static final Pattern HEX = Pattern.compile("#[0-9a-fA-F]{6}");

    final String id;
    String displayName;
    int weight;

    /** Raw prefix MiniMessage string. */
    String prefix;
    /** Raw MiniMessage style applied to the name text itself (e.g. {@code <gradient:...>} or {@code <color:#ffffff>}). */
    String nameStyle;
    /** Raw MiniMessage chat color. */
    String chatColor;
    List<String> permissions = new ArrayList<>();
    List<String> inherits = new ArrayList<>();

    /* editor state, the source the prefix/namestyle are built from */
    String text;
    String start;
    String end;
    boolean bold;
    boolean italic;
    NameMode nameMode = NameMode.GRADIENT;

    /**
     * Ids are stored lower-case, so "VIP" and "vip" produce the same id.
     */
    Rank(String id) {
        this.id = id.toLowerCase(Locale.ROOT);
    }

    public String id() {
        return this.id;
    }

    public String displayName() {
        return this.displayName;
    }

    public int weight() {
        return this.weight;
    }

    public String prefix() {
        return this.prefix;
    }

    public String nameStyle() {
        return this.nameStyle;
    }

    public String chatColor() {
        return this.chatColor;
    }

    public List<String> permissions() {
        return this.permissions;
    }

    public List<String> inherits() {
        return this.inherits;
    }

    static Rank load(String id, ConfigurationSection s) {
        Rank rank = new Rank(id);
        rank.displayName = s.getString("display-name", id);
        rank.weight = s.getInt("weight", 0);
        rank.prefix = s.getString("prefix", "");
        rank.nameStyle = s.getString("name-style", "");
        rank.chatColor = s.getString("chat-color", "<gray>");
        rank.permissions = new ArrayList<>(s.getStringList("permissions"));
        rank.inherits = new ArrayList<>(s.getStringList("inherits"));

        ConfigurationSection e = s.getConfigurationSection("editor");
        List<String> colors = hexes(rank.prefix);
        // Strips the MiniMessage tags and trims, which also drops the trailing space that
        // buildPrefix appends, so a generated "<color:#ffffff>VIP</color> " becomes "VIP".
        String plain = Text.plain(Text.mini().deserialize(rank.prefix)).trim();

        /* prefer the saved editor block; fall back to parsing the prefix so hand-written ranks get an editable approximation */
        rank.text = e != null ? e.getString("text", plain) : plain;
        // Without an editor block the colors come from the prefix:
        // "<gradient:#ff0000:#0000ff>VIP</gradient> " gives start #ff0000 and end #0000ff, and a
        // prefix with one hex gives end equal to start.
        rank.start = e != null ? e.getString("start", "#a855f7") : (colors.isEmpty() ? "#a855f7" : colors.get(0));
        rank.end = e != null ? e.getString("end", "#ec4899")
                : (colors.size() < 2 ? rank.start : colors.get(1));
        rank.bold = e != null ? e.getBoolean("bold") : rank.prefix.contains("<b>") || rank.prefix.contains("<bold>");
        rank.italic = e != null ? e.getBoolean("italic")
                : rank.prefix.contains("<i>") || rank.prefix.contains("<italic>");
        // An unrecognised name-mode string makes valueOf throw, and the catch falls back to
        // GRADIENT.
        try {
            rank.nameMode = NameMode.valueOf(e != null ? e.getString("name-mode", "GRADIENT").toUpperCase(Locale.ROOT) : "GRADIENT");
        } catch (IllegalArgumentException ex) {
            rank.nameMode = NameMode.GRADIENT;
        }
        return rank;
    }

    void save(ConfigurationSection s) {
        s.set("display-name", this.displayName);
        s.set("weight", this.weight);
        s.set("prefix", this.prefix);
        s.set("name-style", this.nameStyle);
        s.set("chat-color", this.chatColor);
        s.set("permissions", this.permissions);
        s.set("inherits", this.inherits);
        s.set("editor.text", this.text);
        s.set("editor.start", this.start);
        s.set("editor.end", this.end);
        s.set("editor.bold", this.bold);
        s.set("editor.italic", this.italic);
        s.set("editor.name-mode", this.nameMode.name());
    }

    /** Regenerates prefix and name-style from the editor state. */
    void rebuild() {
        // nameStyle does not depend on text, so a blank text still produces a name style even
        // though the prefix becomes "".
        this.prefix = buildPrefix();
        this.nameStyle = switch (this.nameMode) {
            case GRADIENT -> "<gradient:" + this.start + ":" + this.end + ">";
            case SOLID -> "<color:" + this.start + ">";
            case PLAIN -> "<white>";
        };
    }

    /** Builds the colored prefix MiniMessage string from the editor fields. */
    String buildPrefix() {
        if (this.text == null || this.text.isBlank()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Equal stops (ignoring case) produce one solid color tag, and the closing tag below
        // repeats the same test so the tags stay paired.
        sb.append(this.start.equalsIgnoreCase(this.end) ? "<color:" + this.start + ">"
                : "<gradient:" + this.start + ":" + this.end + ">");
        if (this.bold) {
            sb.append("<b>");
        }
        if (this.italic) {
            sb.append("<i>");
        }
        // Escaping keeps a literal "<" in the typed text from being read as a tag.
        sb.append(Text.mini().escapeTags(this.text));
        if (this.italic) {
            sb.append("</i>");
        }
        if (this.bold) {
            sb.append("</b>");
        }
        sb.append(this.start.equalsIgnoreCase(this.end) ? "</color>" : "</gradient>");
        // Example: text "VIP", stops #a855f7 and #ec4899, bold only gives
        // "<gradient:#a855f7:#ec4899><b>VIP</b></gradient> "; the trailing space separates the
        // prefix from the name.
        return sb.append(" ").toString();
    }

    /** A detached copy of this rank, so editor changes don't touch the original. */
    Rank copy() {
        Rank c = new Rank(this.id);
        c.displayName = this.displayName;
        c.weight = this.weight;
        c.prefix = this.prefix;
        c.nameStyle = this.nameStyle;
        c.chatColor = this.chatColor;
        // The lists are rebuilt so adding or removing entries on the copy leaves this rank's lists
        // unchanged.
        c.permissions = new ArrayList<>(this.permissions);
        c.inherits = new ArrayList<>(this.inherits);
        c.text = this.text;
        c.start = this.start;
        c.end = this.end;
        c.bold = this.bold;
        c.italic = this.italic;
        c.nameMode = this.nameMode;
        return c;
    }

    private static List<String> hexes(String raw) {
        List<String> out = new ArrayList<>();
        if (raw == null) {
            return out;
        }
        Matcher m = HEX.matcher(raw);
        while (m.find()) {
            out.add(m.group());
        }
        return out;
    }

    static boolean isHex(String value) {
        return value != null && HEX.matcher(value).matches();
    }
}
