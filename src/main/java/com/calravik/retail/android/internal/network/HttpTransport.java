/*
 * Marker type with no methods; EventUploader casts its transport to HttpClient.
 */
package com.calravik.retail.android.internal.network;

public interface HttpTransport {
}
