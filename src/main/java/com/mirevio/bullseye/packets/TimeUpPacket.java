/*
 * A packet with no fields; its type alone tells the other device that time is up.
 */
package com.mirevio.bullseye.packets;

public class TimeUpPacket extends Packet
{
}
