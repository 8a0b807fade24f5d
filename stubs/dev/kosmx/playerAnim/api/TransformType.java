// Stand-in for playerAnimator's TransformType (dev.kosmx.playerAnim.api).
package dev.kosmx.playerAnim.api;

public enum TransformType { POSITION, ROTATION, BEND, SCALE }
