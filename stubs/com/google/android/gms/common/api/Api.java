// Stand-in for a Google Play services API key (Play services are not served here): the client
// stand-in serves location only, whatever is added.
package com.google.android.gms.common.api;

public final class Api {
}
