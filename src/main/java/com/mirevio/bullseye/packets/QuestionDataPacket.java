/*
 * A packet carrying question pack bytes, which the tests send gzip-compressed or as null.
 */
package com.mirevio.bullseye.packets;

public class QuestionDataPacket extends Packet
{
	public byte[] questionData;

	public QuestionDataPacket(byte[] questionData)
	{
		this.questionData = questionData;
	}
}
