// Stand-in for Minecraft's CommandSourceStack (net.minecraft.commands): who runs a command (player, entity or console), where, with what permission, and where replies go.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements SharedSuggestionProvider {
    /**
     * These messages are literal English text here, whereas the game uses translatable messages.
     */
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));
    public static final SimpleCommandExceptionType ERROR_NOT_ENTITY =
            new SimpleCommandExceptionType(new LiteralMessage("An entity is required to run this command here"));

    private final CommandSource source;
    private final Vec3 worldPosition;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final boolean silent;
    private final Entity entity;

    public CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level,
                              int permissionLevel, String textName, Component displayName,
                              MinecraftServer server, Entity entity) {
        this(source, worldPosition, rotation, level, permissionLevel, textName, displayName, server, entity, false);
    }

    protected CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level,
                                 int permissionLevel, String textName, Component displayName,
                                 MinecraftServer server, Entity entity, boolean silent) {
        this.source = source;
        this.worldPosition = worldPosition;
        this.rotation = rotation;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    public CommandSourceStack withSuppressedOutput() {
        // This ignores source.alwaysAccepts(). The game returns a source that always accepts
        // unchanged instead of silencing it.
        return silent ? this : new CommandSourceStack(source, worldPosition, rotation, level, permissionLevel,
                textName, displayName, server, entity, true);
    }

    public CommandSourceStack m_81324_() { return withSuppressedOutput(); }

    public CommandSourceStack withPermission(int permissionLevel) {
        return permissionLevel == this.permissionLevel ? this : new CommandSourceStack(source, worldPosition, rotation,
                level, permissionLevel, textName, displayName, server, entity, silent);
    }

    public CommandSourceStack m_81325_(int permissionLevel) { return withPermission(permissionLevel); }

    @Override
    public boolean hasPermission(int level) { return permissionLevel >= level; }
    public boolean m_6761_(int level) { return hasPermission(level); }

    public Vec3 getPosition() { return worldPosition; }
    public Vec2 getRotation() { return rotation; }
    public String getTextName() { return textName; }
    public Component getDisplayName() { return displayName; }

    public MinecraftServer getServer() { return server; }
    public MinecraftServer m_81377_() { return getServer(); }

    public ServerLevel getLevel() { return level; }
    public ServerLevel m_81372_() { return getLevel(); }

    public Entity getEntity() { return entity; }
    public Entity m_81373_() { return getEntity(); }

    public Entity getEntityOrException() throws CommandSyntaxException {
        if (entity == null) throw ERROR_NOT_ENTITY.create();
        return entity;
    }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw ERROR_NOT_PLAYER.create();
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException { return getPlayerOrException(); }

    public boolean isSilent() { return silent; }

    /** A reply to the source; with broadcastToAdmins it also goes to the other operators and the server log. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        boolean toSource = source.acceptsSuccess() && !silent;
        boolean toAdmins = broadcastToAdmins && source.shouldInformAdmins() && !silent;
        if (!toSource && !toAdmins) return;
        Component component = message.get();
        if (toSource) source.sendSystemMessage(component);
        if (toAdmins) broadcastToAdmins(component);
    }

    /** As the game: "[name: text]" to the other operators online and to the server log. */
    private void broadcastToAdmins(Component component) {
        if (server == null) return;
        // The game builds a grey italic chat.type.admin translation and checks the
        // sendCommandFeedback and logAdminCommands game rules first. Here the message is plain
        // literal text with no rule checks.
        Component message = Component.literal("[" + displayName.getString() + ": " + component.getString() + "]");
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player != source && server.getPlayerList().isOp(player.getGameProfile())) player.sendSystemMessage(message);
        }
        if (source != server) server.sendSystemMessage(message);
    }

    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) { sendSuccess(message, broadcastToAdmins); }

    /** An error reply (red in the game); the stand-in delivers the component as it is. */
    public void sendFailure(Component message) {
        if (source.acceptsFailure() && !silent) source.sendSystemMessage(message);
    }

    public void m_81352_(Component message) { sendFailure(message); }

    public void sendSystemMessage(Component message) {
        // Here the message is dropped when silent and always goes to the source. The game ignores
        // silence for this call and sends to the running player when there is one.
        if (!silent) source.sendSystemMessage(message);
    }

    public void m_243053_(Component message) { sendSystemMessage(message); }
}
