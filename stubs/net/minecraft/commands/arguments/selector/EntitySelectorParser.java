// Stand-in for Minecraft's EntitySelectorParser (net.minecraft.commands.arguments.selector): reads a name, UUID or @x[options] into an EntitySelector.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public class EntitySelectorParser {
    public static final SimpleCommandExceptionType ERROR_INVALID_NAME_OR_UUID = new SimpleCommandExceptionType(new LiteralMessage("Invalid name or UUID"));
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_SELECTOR_TYPE = new DynamicCommandExceptionType(t -> new LiteralMessage("Unknown selector type '" + t + "'"));
    public static final SimpleCommandExceptionType ERROR_MISSING_SELECTOR_TYPE = new SimpleCommandExceptionType(new LiteralMessage("Missing selector type"));
    public static final SimpleCommandExceptionType ERROR_EXPECTED_END_OF_OPTIONS = new SimpleCommandExceptionType(new LiteralMessage("Expected end of options"));
    public static final DynamicCommandExceptionType ERROR_EXPECTED_OPTION_VALUE = new DynamicCommandExceptionType(o -> new LiteralMessage("Expected value for option '" + o + "'"));
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_OPTION = new DynamicCommandExceptionType(o -> new LiteralMessage("Unknown option '" + o + "'"));
    public static final SimpleCommandExceptionType ERROR_LIMIT_TOO_SMALL = new SimpleCommandExceptionType(new LiteralMessage("Limit must be at least 1"));
    public static final DynamicCommandExceptionType ERROR_SORT_UNKNOWN = new DynamicCommandExceptionType(s -> new LiteralMessage("Invalid or unknown sort type '" + s + "'"));
    public static final SimpleCommandExceptionType ERROR_RANGE_EMPTY = new SimpleCommandExceptionType(new LiteralMessage("Expected value or range of values"));

    private static final ResourceLocation PLAYER = new ResourceLocation("minecraft", "player");

    private final StringReader reader;
    private int maxResults = 1;
    private boolean includesEntities;
    private boolean worldLimited;
    private Predicate<Entity> predicate = e -> true;
    private Double minDistance;
    private Double maxDistance;
    private EntitySelector.Order order = EntitySelector.Order.ARBITRARY;
    private boolean currentEntity;
    private String playerName;
    private UUID entityUUID;
    private boolean usesSelector;

    public EntitySelectorParser(StringReader reader) {
        this.reader = reader;
    }

    public EntitySelector parse() throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '@') {
            usesSelector = true;
            reader.skip();
            parseSelector();
        } else {
            parseNameOrUUID();
        }
        return new EntitySelector(maxResults, includesEntities, worldLimited, predicate, minDistance, maxDistance,
                order, currentEntity, playerName, entityUUID, usesSelector);
    }

    private void parseNameOrUUID() throws CommandSyntaxException {
        int start = reader.getCursor();
        String text = reader.readString();
        try {
            entityUUID = UUID.fromString(text);
            includesEntities = true;
        } catch (IllegalArgumentException notUuid) {
            if (text.isEmpty() || text.length() > 16) {
                reader.setCursor(start);
                throw ERROR_INVALID_NAME_OR_UUID.createWithContext(reader);
            }
            includesEntities = false;
            playerName = text;
        }
        maxResults = 1;
    }

    private void parseSelector() throws CommandSyntaxException {
        if (!reader.canRead()) throw ERROR_MISSING_SELECTOR_TYPE.createWithContext(reader);
        int start = reader.getCursor();
        char type = reader.read();
        switch (type) {
            case 'p' -> { maxResults = 1; includesEntities = false; order = EntitySelector.Order.NEAREST; alive(); }
            case 'a' -> { maxResults = Integer.MAX_VALUE; includesEntities = false; }
            case 'r' -> { maxResults = 1; includesEntities = false; order = EntitySelector.Order.RANDOM; alive(); }
            case 's' -> { maxResults = 1; includesEntities = true; currentEntity = true; }
            case 'e' -> { maxResults = Integer.MAX_VALUE; includesEntities = true; alive(); }
            default -> {
                reader.setCursor(start);
                throw ERROR_UNKNOWN_SELECTOR_TYPE.createWithContext(reader, "@" + type);
            }
        }
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            parseOptions();
        }
    }

    private void alive() { predicate = predicate.and(Entity::isAlive); }

    private static ResourceLocation typeOf(Entity e) {
        return BuiltInRegistries.f_256780_.m_7981_(e.m_6095_());
    }

    private void parseOptions() throws CommandSyntaxException {
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
            reader.skipWhitespace();
            int start = reader.getCursor();
            String option = reader.readString();
            reader.skipWhitespace();
            if (!reader.canRead() || reader.peek() != '=') {
                reader.setCursor(start);
                throw ERROR_EXPECTED_OPTION_VALUE.createWithContext(reader, option);
            }
            reader.skip();
            reader.skipWhitespace();
            readOption(option, start);
            reader.skipWhitespace();
            if (reader.canRead()) {
                if (reader.peek() == ',') {
                    reader.skip();
                    continue;
                }
                if (reader.peek() != ']') throw ERROR_EXPECTED_END_OF_OPTIONS.createWithContext(reader);
            }
        }
        if (!reader.canRead()) throw ERROR_EXPECTED_END_OF_OPTIONS.createWithContext(reader);
        reader.skip();
    }

    private boolean negation() {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == '!') {
            reader.skip();
            reader.skipWhitespace();
            return true;
        }
        return false;
    }

    private void readOption(String option, int start) throws CommandSyntaxException {
        // Options may repeat here, and limit or sort still work after @s, whereas Minecraft
        // rejects such a second or inapplicable option as not applicable.
        switch (option) {
            case "name" -> {
                boolean not = negation();
                String name = reader.readString();
                predicate = predicate.and(e -> e.getName().getString().equals(name) != not);
            }
            case "type" -> {
                boolean not = negation();
                // The id is not checked against the entity type registry and no #tag form is read,
                // so an unknown id simply matches nothing and a # leaves the options unclosed.
                // Minecraft reports an invalid entity type or reads a type tag instead.
                ResourceLocation id = ResourceLocationArgument.read(reader);
                if (PLAYER.equals(id) && !not) includesEntities = false;
                predicate = predicate.and(e -> id.equals(typeOf(e)) != not);
            }
            case "tag" -> {
                boolean not = negation();
                String tag = reader.readUnquotedString();
                predicate = predicate.and(e -> (tag.isEmpty() ? e.getTags().isEmpty() : e.getTags().contains(tag)) != not);
            }
            case "limit" -> {
                int at = reader.getCursor();
                int limit = reader.readInt();
                if (limit < 1) {
                    reader.setCursor(at);
                    throw ERROR_LIMIT_TOO_SMALL.createWithContext(reader);
                }
                maxResults = limit;
            }
            case "sort" -> {
                int at = reader.getCursor();
                String sort = reader.readUnquotedString();
                switch (sort) {
                    case "nearest" -> order = EntitySelector.Order.NEAREST;
                    case "furthest" -> order = EntitySelector.Order.FURTHEST;
                    case "random" -> order = EntitySelector.Order.RANDOM;
                    case "arbitrary" -> order = EntitySelector.Order.ARBITRARY;
                    default -> {
                        reader.setCursor(at);
                        throw ERROR_SORT_UNKNOWN.createWithContext(reader, sort);
                    }
                }
            }
            case "distance" -> {
                readDistance();
                worldLimited = true;
            }
            // Only name, type, tag, limit, sort and distance are known here, so any other
            // Minecraft option, such as x, level, gamemode, team, scores or nbt, ends as an
            // unknown option.
            default -> {
                reader.setCursor(start);
                throw ERROR_UNKNOWN_OPTION.createWithContext(reader, option);
            }
        }
    }

    /** A number or a range: 5, 1..5, ..5, 1.. */
    private void readDistance() throws CommandSyntaxException {
        int start = reader.getCursor();
        Double min = readBound();
        Double max = min;
        if (reader.canRead(2) && reader.peek() == '.' && reader.peek(1) == '.') {
            reader.setCursor(reader.getCursor() + 2);
            max = readBound();
        }
        if (min == null && max == null) {
            reader.setCursor(start);
            throw ERROR_RANGE_EMPTY.createWithContext(reader);
        }
        // Negative bounds and a minimum above the maximum are kept as read, unlike Minecraft,
        // which rejects both.
        minDistance = min;
        maxDistance = max;
    }

    private Double readBound() throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && (Character.isDigit(reader.peek()) || reader.peek() == '-'
                || reader.peek() == '.' && !(reader.canRead(2) && reader.peek(1) == '.'))) {
            reader.skip();
        }
        String number = reader.getString().substring(start, reader.getCursor());
        if (number.isEmpty()) return null;
        try {
            return Double.parseDouble(number);
        } catch (NumberFormatException e) {
            reader.setCursor(start);
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerInvalidDouble().createWithContext(reader, number);
        }
    }
}
