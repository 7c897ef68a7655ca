// Stand-in for PlaceholderAPI's me.clip.placeholderapi.PlaceholderAPI: only the members NorsaRia calls.
package me.clip.placeholderapi;

public class PlaceholderAPI {
}
