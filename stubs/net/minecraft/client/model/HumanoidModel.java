// Stand-in for Minecraft's HumanoidModel (net.minecraft.client.model): head, hat, body, arms, legs, drawn by renderToBuffer; arm poses and crouching.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.function.Function;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

/**
 * setupAnim and prepareMobModel are not overridden, so unlike vanilla no walking, head or arm-pose
 * animation is applied to the parts.
 */
public class HumanoidModel<T extends LivingEntity> extends AgeableListModel<T> implements ArmedModel, HeadedModel {
  // SRG names: head, hat, body, rightArm, leftArm, rightLeg, leftLeg (the Mojang-named fields hold the same parts)
  public final ModelPart f_102808_, f_102809_, f_102810_, f_102811_, f_102812_, f_102813_, f_102814_;
  public final ModelPart head, hat, body, rightArm, leftArm, rightLeg, leftLeg;
  // leftArmPose, rightArmPose, crouching, swimAmount under both names
  public ArmPose leftArmPose = ArmPose.EMPTY, f_102815_ = ArmPose.EMPTY;
  public ArmPose rightArmPose = ArmPose.EMPTY, f_102816_ = ArmPose.EMPTY;
  public boolean crouching, f_102817_;
  public float swimAmount, f_102818_;

  public HumanoidModel(ModelPart root) { this(root, RenderType::entityCutoutNoCull); }

  public HumanoidModel(ModelPart root, Function<ResourceLocation, RenderType> renderType) {
    super(renderType);
    this.head = this.f_102808_ = root.getChild("head");
    this.hat = this.f_102809_ = root.getChild("hat");
    this.body = this.f_102810_ = root.getChild("body");
    this.rightArm = this.f_102811_ = root.getChild("right_arm");
    this.leftArm = this.f_102812_ = root.getChild("left_arm");
    this.rightLeg = this.f_102813_ = root.getChild("right_leg");
    this.leftLeg = this.f_102814_ = root.getChild("left_leg");
  }

  /** Draws the head, hat, body, arms and legs. */
  @Override
  public void renderToBuffer(PoseStack pose, VertexConsumer vc, int light, int overlay, float r, float g, float b, float a) {
    // All seven parts are drawn at full size; the young flag gives none of vanilla's child
    // scaling.
    for (ModelPart p : new ModelPart[] {f_102808_, f_102809_, f_102810_, f_102811_, f_102812_, f_102813_, f_102814_}) {
      p.render(pose, vc, light, overlay, r, g, b, a);
    }
  }

  protected ModelPart getArm(HumanoidArm arm) { return arm == HumanoidArm.LEFT ? f_102812_ : f_102811_; }

  public ModelPart getHead() { return f_102808_; }

  public void translateToHand(HumanoidArm arm, PoseStack pose) { getArm(arm).translateAndRotate(pose); }

  public void setAllVisible(boolean v) {
    f_102808_.f_104207_ = v; f_102809_.f_104207_ = v; f_102810_.f_104207_ = v;
    f_102811_.f_104207_ = v; f_102812_.f_104207_ = v; f_102813_.f_104207_ = v; f_102814_.f_104207_ = v;
  }

  public void copyPropertiesTo(HumanoidModel<T> other) {
    super.copyPropertiesTo(other);
    other.leftArmPose = other.f_102815_ = f_102815_;
    other.rightArmPose = other.f_102816_ = f_102816_;
    other.crouching = other.f_102817_ = f_102817_;
    other.f_102808_.copyFrom(f_102808_);
    other.f_102809_.copyFrom(f_102809_);
    other.f_102810_.copyFrom(f_102810_);
    other.f_102811_.copyFrom(f_102811_);
    other.f_102812_.copyFrom(f_102812_);
    other.f_102813_.copyFrom(f_102813_);
    other.f_102814_.copyFrom(f_102814_);
  }

  // SRG names (1.20.1)
  public void m_6002_(HumanoidArm arm, PoseStack pose) { translateToHand(arm, pose); }
  public void m_8009_(boolean v) { setAllVisible(v); }

  public enum ArmPose {
    EMPTY(false), ITEM(false), BLOCK(false), BOW_AND_ARROW(true), THROW_SPEAR(false), CROSSBOW_CHARGE(true),
    CROSSBOW_HOLD(true), SPYGLASS(false), TOOT_HORN(false), BRUSH(false);

    private final boolean twoHanded;

    ArmPose(boolean twoHanded) { this.twoHanded = twoHanded; }

    public boolean isTwoHanded() { return twoHanded; }
    public boolean m_102897_() { return isTwoHanded(); }
  }
}
