// Stand-in for Minecraft's ResourceLocationException (net.minecraft): thrown for an invalid id.
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
  public ResourceLocationException(String message) { super(message); }
  public ResourceLocationException(String message, Throwable cause) { super(message, cause); }
}
