package com.calravik.retail.android.internal.messages;

import com.calravik.retail.android.internal.flatbuffers.FlatBufferReader;

/**
 * A segmentation property of a campaign; its fields are read by offset in GeofenceStore. Positioned through buffer and offset.
 */
public final class CampaignEntry extends FlatBufferReader {
}
