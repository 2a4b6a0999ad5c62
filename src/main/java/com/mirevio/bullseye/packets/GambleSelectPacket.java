/*
 * A packet telling the other device whether the player is gambling.
 */
package com.mirevio.bullseye.packets;

public class GambleSelectPacket extends Packet
{
	public boolean isGambling;

	public GambleSelectPacket(boolean isGambling)
	{
		this.isGambling = isGambling;
	}
}
