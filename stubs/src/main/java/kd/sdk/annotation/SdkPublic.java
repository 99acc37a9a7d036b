// Host stand-in: SdkPublic, marks a class of the public SDK.
package kd.sdk.annotation;

public @interface SdkPublic {
}
