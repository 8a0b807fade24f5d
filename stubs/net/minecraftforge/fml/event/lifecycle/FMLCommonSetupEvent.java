// Stand-in for Forge's FMLCommonSetupEvent (net.minecraftforge.fml.event.lifecycle): common setup, on the mod bus.
package net.minecraftforge.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
