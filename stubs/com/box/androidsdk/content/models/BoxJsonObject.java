/*
 * Stand-in for the Box Android SDK's model base class (the SDK is not served).
 */
package com.box.androidsdk.content.models;

public abstract class BoxJsonObject {
}
