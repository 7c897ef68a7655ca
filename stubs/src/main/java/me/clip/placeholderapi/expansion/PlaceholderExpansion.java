// Stand-in for PlaceholderAPI's me.clip.placeholderapi.expansion.PlaceholderExpansion: only the members NorsaRia calls.
package me.clip.placeholderapi.expansion;

public abstract class PlaceholderExpansion {
}
