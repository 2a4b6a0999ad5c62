/*
 * A packet carrying the x and y position of a dart being moved.
 */
package com.mirevio.bullseye.packets;

public class MoveDartPacket extends Packet
{
	public float xPos;
	public float yPos;

	public MoveDartPacket(float xPos, float yPos)
	{
		this.xPos = xPos;
		this.yPos = yPos;
	}
}
