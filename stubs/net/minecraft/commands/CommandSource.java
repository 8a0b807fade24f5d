// Stand-in for Minecraft's CommandSource (net.minecraft.commands): who receives a command's replies (a player's chat, the server log, or nobody).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    CommandSource NULL = new CommandSource() {
        @Override
        public void sendSystemMessage(Component component) {
        }

        @Override
        public boolean acceptsSuccess() { return false; }

        @Override
        public boolean acceptsFailure() { return false; }

        @Override
        public boolean shouldInformAdmins() { return false; }
    };

    void sendSystemMessage(Component component);

    boolean acceptsSuccess();

    boolean acceptsFailure();

    boolean shouldInformAdmins();

    default boolean alwaysAccepts() { return false; }
}
