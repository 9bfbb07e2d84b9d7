// Stand-in for Google Cast's com.google.android.gms.cast.framework.CastContext. The app only
// declares a field of this type (in PlayerActivity) and never uses it; there is no casting here.
package com.google.android.gms.cast.framework;

public class CastContext {
}
