/*
 * Stand-in for ijkplayer's IjkLibLoader (tv.danmaku.ijk.media.player), which loads the player's
 * native libraries. The stand-in IjkMediaPlayer needs none, so nothing is loaded through it.
 */
package tv.danmaku.ijk.media.player;

public interface IjkLibLoader {
}
