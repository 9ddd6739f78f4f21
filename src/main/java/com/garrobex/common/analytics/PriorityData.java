/*
 * Holds one item's access counts, scores, timestamps and levels, and lets Android move them
 * between components through a Parcel. writeToParcel writes 21 fields in a fixed order, and the
 * private Parcel constructor, reached through CREATOR, reads them back in that same order. Because
 * a Parcel stores values by position and not by name, any field added to or reordered in one list
 * must be changed identically in the other. Fields left out of both lists keep their initializers
 * after a round trip.
 */
package com.garrobex.common.analytics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds a coherent set of priority values for use in prioritization and re-prioritization logic.
 */
public class PriorityData implements Parcelable {

  private long lastAccessTime = -1;       // Last time item was accessed
  private long accessCount = 0;           // Cumulative access count
  private float recencyScore = 0;         // Recency score
  private float frequencyScore = 0;       // Frequency score
  private float ageScore = 0;             // Age score
  private float sizeScore = 0;            // Size score
  private float contentScore = 0;         // Content score
  private float userScore = 0;            // User score
  private float sourceScore = 0;          // Source score
  /**
   * Defaults to -1 rather than 0, unlike the score fields above.
   */
  private float overallPriority = -1;     // Overall priority of the item
  /**
   * Defaults to Long.MAX_VALUE, while every other time field defaults to 0L.
   */
  private long expiryTime = Long.MAX_VALUE;
  private byte priorityLevel = 0;         // Priority level for the item
  private byte importance = 0;         // Importance level for the item
  private long firstSeenTime = 0L;
  //time info for the message
  private long sentTime = 0L;
  private long receivedTime = 0L;
  private long lastOpenedTime = 0L;
  private long lastRepliedTime = 0L;
  private long lastFlaggedTime = 0L;
  private long lastDeletedTime = 0L;
  private long lastReadTime = 0L;
  // not written to the parcel
  private byte replyState= 0; //false
  /**
   * replyState and flagState are skipped by both writeToParcel and the Parcel constructor, so a
   * copy rebuilt from a Parcel always has them at 0.
   */
  private byte flagState=0; //false
  public enum MessageStatus{
    READ,REPLIED, FLAGGED, DELETED, NONE
  }

  public PriorityData() {
  }

  /**
   * Android looks up this public static field to rebuild instances; newArray returns an array of
   * the requested size whose slots are all null.
   */
  public static final Parcelable.Creator<PriorityData> CREATOR = new Parcelable.Creator<PriorityData>() {
    public PriorityData createFromParcel(final Parcel in) {
      return new PriorityData(in);
    }

    public PriorityData[] newArray(final int size) {
      return new PriorityData[size];
    }
  };

  /**
   * The flags argument is ignored, so every field is written the same way regardless of its value.
   */
  public void writeToParcel(final Parcel out, final int flags) {
    out.writeLong(this.lastAccessTime);
    out.writeLong(this.accessCount);
    out.writeFloat(this.recencyScore);
    out.writeFloat(this.frequencyScore);
    out.writeFloat(this.ageScore);
    out.writeFloat(this.sizeScore);
    out.writeFloat(this.contentScore);
    out.writeFloat(this.userScore);
    out.writeFloat(this.sourceScore);
    out.writeLong(this.expiryTime);
    out.writeLong(this.firstSeenTime);
    out.writeLong(this.sentTime);
    out.writeLong(this.receivedTime);
    out.writeLong(this.lastOpenedTime);
    out.writeLong(this.lastRepliedTime);
    out.writeLong(this.lastFlaggedTime);
    out.writeLong(this.lastDeletedTime);
    out.writeLong(this.lastReadTime);
    // overallPriority is written 19th, after the nine time values, even though it is declared
    // before expiryTime. The constructor must read it in that same 19th position.
    out.writeFloat(this.overallPriority);
    out.writeByte(this.priorityLevel);
    out.writeByte(this.importance);
  }

  /**
   * Mirrors writeToParcel step by step: reading a float where a long was written would shift every
   * later value into the wrong field.
   */
  private PriorityData(final Parcel in) {
    this.lastAccessTime = in.readLong();
    this.accessCount = in.readLong();
    this.recencyScore = in.readFloat();
    this.frequencyScore = in.readFloat();
    this.ageScore = in.readFloat();
    this.sizeScore = in.readFloat();
    this.contentScore = in.readFloat();
    this.userScore = in.readFloat();
    this.sourceScore = in.readFloat();
    this.expiryTime = in.readLong();
    this.firstSeenTime = in.readLong();
    this.sentTime = in.readLong();
    this.receivedTime = in.readLong();
    this.lastOpenedTime = in.readLong();
    this.lastRepliedTime = in.readLong();
    this.lastFlaggedTime = in.readLong();
    this.lastDeletedTime = in.readLong();
    this.lastReadTime = in.readLong();
    this.overallPriority = in.readFloat();
    this.priorityLevel = in.readByte();
    this.importance = in.readByte();
  }

  @Override
  public int describeContents() {
    // Returns 0 because no file descriptors are written to the Parcel.
    return 0;
  }
}
