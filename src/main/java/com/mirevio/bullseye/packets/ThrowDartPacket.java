/*
 * A packet for a thrown dart: its x and y position plus the segment and sub-segment it resolves to
 * on the board.
 */
package com.mirevio.bullseye.packets;

public class ThrowDartPacket extends Packet
{
	public float xPos;
	public float yPos;
	public int segment;
	public int subSegment;

	public ThrowDartPacket(float xPos, float yPos, int segment, int subSegment)
	{
		this.xPos = xPos;
		this.yPos = yPos;
		this.segment = segment;
		this.subSegment = subSegment;
	}
}
