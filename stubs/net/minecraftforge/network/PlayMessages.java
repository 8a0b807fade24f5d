// Stand-in for Forge's PlayMessages (net.minecraftforge.network): the spawn packet of a modded entity, with its extra spawn data encoded.
package net.minecraftforge.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;

public class PlayMessages {
    private PlayMessages() {
    }

    public static class SpawnEntity implements Packet<ClientGamePacketListener> {
        private final Entity entity;
        private final ByteBuf data = Unpooled.buffer();

        public SpawnEntity(Entity entity) {
            this.entity = entity;
            if (entity instanceof IEntityAdditionalSpawnData extra) extra.writeSpawnData(new FriendlyByteBuf(data));
        }

        @Override
        public void write(FriendlyByteBuf out) {
            out.writeBytes(data, data.readerIndex(), data.readableBytes());
        }

        /** Nothing: the stand-in has no client connection; the client copy is made by the host. */
        @Override
        public void handle(ClientGamePacketListener listener) {
        }

        public Entity getEntity() {
            return entity;
        }

        /** The bytes writeSpawnData wrote; a client copy of the entity reads them with readSpawnData. */
        public FriendlyByteBuf getAdditionalData() {
            return new FriendlyByteBuf(data.copy());
        }
    }
}
