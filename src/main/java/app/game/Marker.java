/*
 * Empty type; playSlot only checks whether a slot holds one.
 */
package app.game;

public class Marker 
{
}
