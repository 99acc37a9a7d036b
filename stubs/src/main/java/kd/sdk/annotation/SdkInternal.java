// Host stand-in: SdkInternal (skeleton; members are added as the project's files need them).
package kd.sdk.annotation;

public @interface SdkInternal {
}
