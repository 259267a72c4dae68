// Stand-in for the host: Robolectric 4.18.1's wallpaper shadow names this SDK 36 class, which the
// SDK 35 framework lacks. This empty class, on the test class path only, lets WallpaperManager load.
package android.app.wallpaper;

public class WallpaperDescription {
}
