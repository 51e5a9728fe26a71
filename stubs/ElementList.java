/**
 * Stand-in for the game client's ElementList (the game client can't be had): the client's list of
 * elements, a Vector.
 */

import java.util.Vector;

public class ElementList extends Vector {
}
