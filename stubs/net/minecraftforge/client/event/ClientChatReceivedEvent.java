// Stand-in for Forge's ClientChatReceivedEvent (net.minecraftforge.client.event): a chat or system message reaches the client; handlers may change or cancel it.
package net.minecraftforge.client.event;

import java.util.UUID;

import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class ClientChatReceivedEvent extends Event {
    private static final UUID NIL_UUID = new UUID(0L, 0L);

    private Component message;
    private final ChatType.Bound boundChatType;
    private final UUID sender;

    public ClientChatReceivedEvent(ChatType.Bound boundChatType, Component message, UUID sender) {
        this.boundChatType = boundChatType;
        this.message = message;
        this.sender = sender;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public ChatType.Bound getBoundChatType() {
        return boundChatType;
    }

    /** The sending player's UUID; the nil UUID for system messages. */
    public UUID getSender() {
        return sender;
    }

    public boolean isSystem() {
        return false;
    }

    /** A system message (command feedback, server notices), in chat or in the action bar. */
    public static class System extends ClientChatReceivedEvent {
        private final boolean overlay;

        public System(Component message, boolean overlay) {
            super(null, message, NIL_UUID);
            this.overlay = overlay;
        }

        public boolean isOverlay() {
            return overlay;
        }

        @Override
        public boolean isSystem() {
            return true;
        }
    }
}
