// Stand-in for Forge's IEntityAdditionalSpawnData (net.minecraftforge.entity): extra data an entity sends with its spawn packet.
package net.minecraftforge.entity;

import net.minecraft.network.FriendlyByteBuf;

public interface IEntityAdditionalSpawnData {
    void writeSpawnData(FriendlyByteBuf buffer);

    void readSpawnData(FriendlyByteBuf additionalData);
}
