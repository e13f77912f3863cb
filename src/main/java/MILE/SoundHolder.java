/*
 * Wraps one media Player so a slot array can hold players.
 */
package MILE;

import javax.microedition.media.Player;

public class SoundHolder {
       Player player;
}
