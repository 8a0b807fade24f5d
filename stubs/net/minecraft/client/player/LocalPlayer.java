// Stand-in for Minecraft's LocalPlayer (net.minecraft.client.player): the client's own player (same UUID/name as the server's); messages go to the Gui.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
  protected final Minecraft minecraft;
  public final ClientPacketListener connection, f_108617_;
  public Input input = new Input(), f_108618_ = input;

  public LocalPlayer(Minecraft mc, ClientLevel level, ClientPacketListener connection) {
    super(level, connection.getLocalGameProfile());
    this.minecraft = mc;
    this.connection = this.f_108617_ = connection;
  }

  public void displayClientMessage(Component message, boolean actionBar) {
    if (actionBar) minecraft.gui.setOverlayMessage(message, false);
    else minecraft.gui.getChat().addMessage(message);
  }

  public void sendSystemMessage(Component message) { minecraft.gui.getChat().addMessage(message); }

  public boolean isLocalPlayer() { return true; }

  /**
   * As the game's aiStep: the movement keys are read into the input, Forge's MovementInputUpdateEvent may change it
   * (the mod writes Mojang or SRG names: a name the listener changed wins), then the input walks the player one step
   * along its look (the move reaches the server as the game's move packets).
   */
  public void aiStep() {
    net.minecraft.client.Options o = minecraft.options;
    input.up = input.f_108568_ = o.keyUp.isDown();
    input.down = input.f_108569_ = o.keyDown.isDown();
    input.left = input.f_108570_ = o.keyLeft.isDown();
    input.right = input.f_108571_ = o.keyRight.isDown();
    input.jumping = input.f_108572_ = o.keyJump.isDown();
    input.shiftKeyDown = input.f_108573_ = o.keyShift.isDown();
    input.tick(input.shiftKeyDown, 0.3f);
    float forward = input.forwardImpulse, left = input.leftImpulse;
    net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.MovementInputUpdateEvent(this, input));
    forward = input.forwardImpulse != forward ? input.forwardImpulse : input.f_108567_;
    left = input.leftImpulse != left ? input.leftImpulse : input.f_108566_;
    if (forward == 0 && left == 0) return;
    double yaw = Math.toRadians(getYRot()), speed = 0.2;
    move(net.minecraft.world.entity.MoverType.SELF, new net.minecraft.world.phys.Vec3(
        (left * Math.cos(yaw) - forward * Math.sin(yaw)) * speed, 0, (forward * Math.cos(yaw) + left * Math.sin(yaw)) * speed));
  }

  /** The death screen's respawn button: asks the server to respawn this player. */
  public void respawn() { connection.respawnSink.run(); }
}
