// Host stand-in: SdkInternal, marks a member as internal to the platform SDK; it carries no behaviour.
package kd.sdk.annotation;

public @interface SdkInternal {
}
