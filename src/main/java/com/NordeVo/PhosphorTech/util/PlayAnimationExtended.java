/*
 * Encodes an animation-play instruction for clients: entity id, animation slot, playback speed and
 * two optional strings. serialize lays out a fixed block (null-bit byte, 4-byte entity id, 1-byte
 * slot, 4-byte float speed), then two 4-byte offset slots, then the strings from byte 18 on;
 * computeSize adds the same strings' sizes to that 18-byte start. clone, equals and hashCode all
 * cover the same five fields.
 */
package com.NordeVo.PhosphorTech.util;

import com.hypixel.hytale.protocol.AnimationSlot;
import com.hypixel.hytale.protocol.NetworkChannel;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.ToClientPacket;
import com.hypixel.hytale.protocol.io.PacketIO;

import java.lang.foreign.MemorySegment;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PlayAnimationExtended implements Packet, ToClientPacket {
   public static final int PACKET_ID = 1162;
   public static final boolean IS_COMPRESSED = false;
   public static final int NULLABLE_BIT_FIELD_SIZE = 1;
   public static final int ENTITY_ID_SIZE = 4;
   public static final int SLOT_SIZE = 1;
   public static final int SPEED_SIZE = 4;
   /**
    * 1 null-bits byte plus ENTITY_ID_SIZE 4, SLOT_SIZE 1 and SPEED_SIZE 4.
    */
   public static final int FIXED_BLOCK_SIZE = 10;
   public static final int OFFSET_SIZE = 4;
   public static final int VARIABLE_FIELD_COUNT = 2;
   /**
    * FIXED_BLOCK_SIZE 10 plus VARIABLE_FIELD_COUNT 2 offset slots of OFFSET_SIZE 4 each.
    */
   public static final int VARIABLE_BLOCK_START = 18;
   public static final int MAX_SIZE = 32768028;
   public int entityId;
   @Nullable
   public String itemAnimationsId;
   @Nullable
   public String animationId;
   @Nonnull
   public AnimationSlot slot;
   public float playbackSpeed;

   /**
    * With no arguments the packet starts with slot Movement and speed 5.0; the other constructors
    * assign these first and then overwrite both.
    */
   public PlayAnimationExtended() {
      this.slot = AnimationSlot.Movement;
      this.playbackSpeed = 5.0F;
   }

   public PlayAnimationExtended(int entityId, @Nullable String itemAnimationsId, @Nullable String animationId, @Nonnull AnimationSlot slot, float playbackSpeed) {
      this.slot = AnimationSlot.Movement;
      this.playbackSpeed = 5.0F;
      this.entityId = entityId;
      this.itemAnimationsId = itemAnimationsId;
      this.animationId = animationId;
      this.slot = slot;
      this.playbackSpeed = playbackSpeed;
   }

   public PlayAnimationExtended(@Nonnull PlayAnimationExtended other) {
      this.slot = AnimationSlot.Movement;
      this.playbackSpeed = 5.0F;
      this.entityId = other.entityId;
      this.itemAnimationsId = other.itemAnimationsId;
      this.animationId = other.animationId;
      this.slot = other.slot;
      this.playbackSpeed = other.playbackSpeed;
   }

   public int getId() {
      return PACKET_ID;
   }

   public NetworkChannel getChannel() {
      return NetworkChannel.Default;
   }

   public int serialize(@Nonnull MemorySegment seg, int offset) {
      // Bit 1 marks itemAnimationsId as present and bit 2 marks animationId, so a reader knows
      // which offset slots hold real offsets.
      byte nullBits = 0;
      if (this.itemAnimationsId != null) {
         nullBits = (byte)(nullBits | 1);
      }

      if (this.animationId != null) {
         nullBits = (byte)(nullBits | 2);
      }

      seg.set(PacketIO.PROTO_BYTE, offset, nullBits);
      seg.set(PacketIO.PROTO_INT, offset + 1, this.entityId);
      seg.set(PacketIO.PROTO_BYTE, offset + 5, (byte)this.slot.getValue());
      seg.set(PacketIO.PROTO_FLOAT, offset + 6, this.playbackSpeed);
      // Offsets stored at bytes 10 and 14 are relative to the variable block start, with -1 for an
      // absent string. Example: with both strings, itemAnimationsId gets 0 and animationId gets
      // the byte count the first string took; with only animationId, slot 10 holds -1 and slot 14
      // holds 0.
      int varStart = offset + VARIABLE_BLOCK_START;
      int varPos = varStart;
      if (this.itemAnimationsId != null) {
         seg.set(PacketIO.PROTO_INT, offset + 10, varPos - varStart);
         varPos = PacketIO.writeVarString(seg, varPos, this.itemAnimationsId, 4096000);
      } else {
         seg.set(PacketIO.PROTO_INT, offset + 10, -1);
      }

      if (this.animationId != null) {
         seg.set(PacketIO.PROTO_INT, offset + 14, varPos - varStart);
         varPos = PacketIO.writeVarString(seg, varPos, this.animationId, 4096000);
      } else {
         seg.set(PacketIO.PROTO_INT, offset + 14, -1);
      }

      // An absolute position just past the last byte written, not a length; subtract the starting
      // offset to get the byte count.
      return varPos;
   }

   public int computeSize() {
      int size = VARIABLE_BLOCK_START;
      if (this.itemAnimationsId != null) {
         size += PacketIO.stringSize(this.itemAnimationsId);
      }

      if (this.animationId != null) {
         size += PacketIO.stringSize(this.animationId);
      }

      return size;
   }

   @Nonnull
   public PlayAnimationExtended clone() {
      return new PlayAnimationExtended(this);
   }

   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof PlayAnimationExtended other)) {
        return false;
      } else {
        // Float.compare treats NaN as equal to itself and 0.0 as different from -0.0.
        return this.entityId == other.entityId
                && Float.compare(this.playbackSpeed, other.playbackSpeed) == 0
                && Objects.equals(this.itemAnimationsId, other.itemAnimationsId)
                && Objects.equals(this.animationId, other.animationId)
                && Objects.equals(this.slot, other.slot);
      }
   }

   public int hashCode() {
      return Objects.hash(this.entityId, this.itemAnimationsId, this.animationId, this.slot, this.playbackSpeed);
   }
}
