// Stand-in for playerAnimator's IPlayable (dev.kosmx.playerAnim.api): something the registry holds and a player can play.
package dev.kosmx.playerAnim.api;

public interface IPlayable {
}
