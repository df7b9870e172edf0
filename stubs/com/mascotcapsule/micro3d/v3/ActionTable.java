/*
 * Stand-in for the micro3d v3 renderer's ActionTable (no registry serves that renderer): the game
 * only names the type.
 */
package com.mascotcapsule.micro3d.v3;

public class ActionTable {
}
