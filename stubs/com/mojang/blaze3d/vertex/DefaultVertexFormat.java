// Stand-in for Mojang's DefaultVertexFormat (com.mojang.blaze3d.vertex): the named vertex formats.
package com.mojang.blaze3d.vertex;

import com.google.common.collect.ImmutableMap;

/**
 * Holds fewer formats than Minecraft's class, which also has BLOCK among others, and each format
 * here is a bare list of named elements with no GL attribute setup behind it.
 */
public class DefaultVertexFormat {
  public static final VertexFormatElement ELEMENT_POSITION = VertexFormatElement.POSITION;
  public static final VertexFormatElement ELEMENT_COLOR = VertexFormatElement.COLOR;
  public static final VertexFormatElement ELEMENT_UV0 = VertexFormatElement.UV0;
  public static final VertexFormatElement ELEMENT_UV1 = VertexFormatElement.UV1;
  public static final VertexFormatElement ELEMENT_UV2 = VertexFormatElement.UV2;
  public static final VertexFormatElement ELEMENT_NORMAL = VertexFormatElement.NORMAL;
  public static final VertexFormatElement ELEMENT_PADDING = VertexFormatElement.PADDING;

  public static final VertexFormat POSITION = new VertexFormat(ImmutableMap.of("Position", ELEMENT_POSITION));
  public static final VertexFormat POSITION_COLOR = new VertexFormat(ImmutableMap.of("Position", ELEMENT_POSITION, "Color", ELEMENT_COLOR));
  public static final VertexFormat POSITION_TEX = new VertexFormat(ImmutableMap.of("Position", ELEMENT_POSITION, "UV0", ELEMENT_UV0));
  public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat(ImmutableMap.of("Position", ELEMENT_POSITION, "UV0", ELEMENT_UV0, "Color", ELEMENT_COLOR));
  public static final VertexFormat POSITION_COLOR_TEX = new VertexFormat(ImmutableMap.of("Position", ELEMENT_POSITION, "Color", ELEMENT_COLOR, "UV0", ELEMENT_UV0));
  public static final VertexFormat POSITION_COLOR_LIGHTMAP = new VertexFormat(ImmutableMap.of("Position", ELEMENT_POSITION, "Color", ELEMENT_COLOR, "UV2", ELEMENT_UV2));
  public static final VertexFormat POSITION_COLOR_TEX_LIGHTMAP = new VertexFormat(ImmutableMap.of("Position", ELEMENT_POSITION, "Color", ELEMENT_COLOR, "UV0", ELEMENT_UV0, "UV2", ELEMENT_UV2));
  public static final VertexFormat POSITION_COLOR_NORMAL = new VertexFormat(ImmutableMap.of("Position", ELEMENT_POSITION, "Color", ELEMENT_COLOR, "Normal", ELEMENT_NORMAL, "Padding", ELEMENT_PADDING));
  public static final VertexFormat NEW_ENTITY = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
      .put("Position", ELEMENT_POSITION).put("Color", ELEMENT_COLOR).put("UV0", ELEMENT_UV0).put("UV1", ELEMENT_UV1)
      .put("UV2", ELEMENT_UV2).put("Normal", ELEMENT_NORMAL).put("Padding", ELEMENT_PADDING).build());
  public static final VertexFormat PARTICLE = new VertexFormat(ImmutableMap.of("Position", ELEMENT_POSITION, "UV0", ELEMENT_UV0, "Color", ELEMENT_COLOR, "UV2", ELEMENT_UV2));

  // SRG names (1.20.1)
  public static final VertexFormat f_85815_ = POSITION_COLOR;
  public static final VertexFormat f_85817_ = POSITION_TEX;
}
