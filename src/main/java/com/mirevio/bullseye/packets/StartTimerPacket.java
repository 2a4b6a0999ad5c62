/*
 * A packet with no fields; its type alone signals that the timer starts.
 */
package com.mirevio.bullseye.packets;

public class StartTimerPacket extends Packet
{
}
