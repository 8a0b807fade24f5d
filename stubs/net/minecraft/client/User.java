// Stand-in for Minecraft's User (net.minecraft.client): the logged-in name and uuid.
package net.minecraft.client;

public class User {
  private final String name, uuid;

  public User(String name, String uuid) {
    this.name = name;
    this.uuid = uuid;
  }

  public String getName() { return name; }
  public String getUuid() { return uuid; }
}
