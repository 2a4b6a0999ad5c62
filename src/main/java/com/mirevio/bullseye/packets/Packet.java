package com.mirevio.bullseye.packets;

import java.io.Serializable;

/**
 * A message between the two devices of an online or Bluetooth game, sent serialized.
 */
public class Packet implements Serializable
{
}
