/*
 * A serializable packet holding one int answer for the other device.
 */
package com.mirevio.bullseye.packets;

public class AnswerPacket extends Packet
{
	public int answer;

	public AnswerPacket(int answer)
	{
		this.answer = answer;
	}
}
