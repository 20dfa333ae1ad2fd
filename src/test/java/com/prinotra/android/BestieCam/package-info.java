/** Every test runs in one Robolectric sandbox shape (the native library binds to one): native graphics. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.prinotra.android.BestieCam;

import org.robolectric.annotation.GraphicsMode;
