/*
 * Stand-in for Fabric (a crash-reporting service, shut down): a kit that Fabric.with starts.
 */
package io.fabric.sdk.android;

public abstract class Kit<Result> {
}
