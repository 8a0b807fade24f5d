// Stand-in for Forge's ModelData (net.minecraftforge.client.model.data): extra model data; only the empty one is used.
package net.minecraftforge.client.model.data;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }
}
