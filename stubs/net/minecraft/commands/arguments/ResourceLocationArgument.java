// Stand-in for Minecraft's ResourceLocationArgument (net.minecraft.commands.arguments): a namespaced id argument ("minecraft:" when no namespace is typed).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;

public class ResourceLocationArgument implements ArgumentType<ResourceLocation> {
    /**
     * The message is literal text here; the game's invalid-id error uses the translatable key
     * argument.id.invalid.
     */
    public static final SimpleCommandExceptionType ERROR_INVALID = new SimpleCommandExceptionType(new LiteralMessage("Invalid ID"));

    public static ResourceLocationArgument id() { return new ResourceLocationArgument(); }
    public static ResourceLocationArgument m_106984_() { return id(); }

    public static ResourceLocation m_107011_(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, ResourceLocation.class);
    }

    @Override
    public ResourceLocation parse(StringReader reader) throws CommandSyntaxException {
        return read(reader);
    }

    static boolean allowed(char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-';
    }

    /** Reads an id as ResourceLocation.read does; a namespace with '/' or a second ':' is "Invalid ID". */
    public static ResourceLocation read(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && allowed(reader.peek())) reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        int colon = text.indexOf(':');
        String namespace = colon >= 0 ? text.substring(0, colon) : "minecraft";
        String path = colon >= 0 ? text.substring(colon + 1) : text;
        if (namespace.isEmpty()) namespace = "minecraft";
        if (namespace.indexOf('/') >= 0 || path.indexOf(':') >= 0) {
            reader.setCursor(start);
            throw ERROR_INVALID.createWithContext(reader);
        }
        return new ResourceLocation(namespace, path);
    }
}
