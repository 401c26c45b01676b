/*
 * Turns MiniMessage-tagged text into an Adventure Component and, through parseLegacy, into a
 * string with section-sign colour codes, using the library's default instances.
 */
package com.obrelio.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public final class MiniMessageUtil {
    
    private MiniMessageUtil() {
    }
    
    public static Component parse(String text) {
        return MiniMessage.miniMessage().deserialize(text);
    }
    
    /** The same text as a section-coded legacy string, for the log. */
    public static String parseLegacy(String text) {
        return LegacyComponentSerializer.legacySection().serialize(parse(text));
    }
}
