/**
 * Stand-in for the game client's KeyedCache (the game client can't be had): a table of cached
 * entries by key.
 */

import java.util.Hashtable;

public class KeyedCache extends Hashtable {
}
