package com.calravik.retail.android.internal.messages;

import com.calravik.retail.android.internal.flatbuffers.FlatBufferReader;

/**
 * A polygon point (struct of latitude, longitude and match range floats). Positioned through buffer and offset.
 */
public final class CampaignMessageEntry extends FlatBufferReader {
}
