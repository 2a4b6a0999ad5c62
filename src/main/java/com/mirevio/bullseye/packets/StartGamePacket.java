/*
 * A packet that opens an online game with the sender's mascot number, player name and UUID.
 */
package com.mirevio.bullseye.packets;

import java.util.UUID;

public class StartGamePacket extends Packet
{
	public int mascot;
	public String name;
	public UUID uuid;

	public StartGamePacket(int mascot, String name, UUID uuid)
	{
		this.mascot = mascot;
		this.name = name;
		this.uuid = uuid;
	}
}
