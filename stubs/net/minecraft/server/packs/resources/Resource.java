// Stand-in for Minecraft's Resource (net.minecraft.server.packs.resources): one file of a pack, opened on demand.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class Resource {
  private final String packId;
  /**
   * Stored but never read here; vanilla exposes the pack id through sourcePackId().
   */
  private final IoSupplier<InputStream> streamSupplier;

  public Resource(String packId, IoSupplier<InputStream> streamSupplier) {
    this.packId = packId;
    this.streamSupplier = streamSupplier;
  }
  public InputStream open() throws IOException { return streamSupplier.get(); }
  public InputStream m_215507_() throws IOException { return open(); }
  public BufferedReader openAsReader() throws IOException { return new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8)); }
  public BufferedReader m_215508_() throws IOException { return openAsReader(); }
}
