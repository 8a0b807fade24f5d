// Stand-in for Forge's IKeyConflictContext (net.minecraftforge.client.settings): when a key mapping is active.
package net.minecraftforge.client.settings;

public interface IKeyConflictContext {
    boolean isActive();

    boolean conflicts(IKeyConflictContext other);
}
