// Stand-in for the game server's API (not the real server), written from this project's calls.
package io.papermc.paper.event.player;

import io.papermc.paper.chat.ChatRenderer;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

/** A typed chat line; fired on the server's one thread here. */
public class AsyncChatEvent extends PlayerEvent {
    private Component message;
    private ChatRenderer renderer = ChatRenderer.defaultRenderer();

    public AsyncChatEvent(Player player, Component message) { super(player); this.message = message; }

    public Component message() { return message; }
    public ChatRenderer renderer() { return renderer; }
    public void renderer(ChatRenderer renderer) { this.renderer = renderer; }
}
