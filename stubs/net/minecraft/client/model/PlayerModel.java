// Stand-in for Minecraft's PlayerModel (net.minecraft.client.model): the humanoid parts plus sleeves, pants, jacket; slim or wide arms.
package net.minecraft.client.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
  // SRG names: leftSleeve, rightSleeve, leftPants, rightPants, jacket (the Mojang-named fields hold the same parts)
  public final ModelPart f_103374_, f_103375_, f_103376_, f_103377_, f_103378_;
  public final ModelPart leftSleeve, rightSleeve, leftPants, rightPants, jacket;
  private final boolean slim;

  public PlayerModel(ModelPart root, boolean slim) {
    super(root, RenderType::entityTranslucent);
    this.slim = slim;
    this.leftSleeve = this.f_103374_ = root.getChild("left_sleeve");
    this.rightSleeve = this.f_103375_ = root.getChild("right_sleeve");
    this.leftPants = this.f_103376_ = root.getChild("left_pants");
    this.rightPants = this.f_103377_ = root.getChild("right_pants");
    this.jacket = this.f_103378_ = root.getChild("jacket");
  }

  /** The stand-in's baked player part tree: vanilla pivots; head, body, arms and legs are plain boxes of the vanilla sizes
   *  on a 64x64 skin (the hat, jacket, sleeves and pants have none). */
  public static ModelPart standInRoot(boolean slim) {
    Map<String, ModelPart> parts = new HashMap<>();
    float armY = slim ? 2.5F : 2.0F;
    int armW = slim ? 3 : 4;
    put(parts, "head", PartPose.ZERO, box(0, 0, -4, -8, -4, 8, 8, 8));
    put(parts, "hat", PartPose.ZERO);
    put(parts, "body", PartPose.ZERO, box(16, 16, -4, 0, -2, 8, 12, 4));
    put(parts, "jacket", PartPose.ZERO);
    put(parts, "right_arm", PartPose.offset(-5.0F, armY, 0.0F), box(40, 16, 1 - armW, -2, -2, armW, 12, 4));
    put(parts, "right_sleeve", PartPose.offset(-5.0F, armY, 0.0F));
    put(parts, "left_arm", PartPose.offset(5.0F, armY, 0.0F), box(32, 48, -1, -2, -2, armW, 12, 4));
    put(parts, "left_sleeve", PartPose.offset(5.0F, armY, 0.0F));
    put(parts, "right_leg", PartPose.offset(-1.9F, 12.0F, 0.0F), box(0, 16, -2, 0, -2, 4, 12, 4));
    put(parts, "right_pants", PartPose.offset(-1.9F, 12.0F, 0.0F));
    put(parts, "left_leg", PartPose.offset(1.9F, 12.0F, 0.0F), box(16, 48, -2, 0, -2, 4, 12, 4));
    put(parts, "left_pants", PartPose.offset(1.9F, 12.0F, 0.0F));
    put(parts, "ear", PartPose.ZERO);
    put(parts, "cloak", PartPose.offset(0.0F, 0.0F, 0.0F));
    return new ModelPart(parts);
  }

  private static ModelPart.Cube box(int u, int v, float x, float y, float z, float w, float h, float d) {
    return new ModelPart.Cube(u, v, x, y, z, w, h, d, 64, 64);
  }

  private static void put(Map<String, ModelPart> parts, String name, PartPose pose, ModelPart.Cube... cubes) {
    ModelPart p = new ModelPart(List.of(cubes), new HashMap<>());
    p.setInitialPose(pose);
    p.loadPose(pose);
    parts.put(name, p);
  }

  public boolean isSlim() { return slim; }
}
