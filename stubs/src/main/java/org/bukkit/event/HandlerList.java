// Stand-in for the Paper API: an event type's handler list; the stand-in PluginManager keeps the handlers.
package org.bukkit.event;

public class HandlerList {
}
