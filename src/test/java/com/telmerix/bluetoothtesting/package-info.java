/** Real pixels for the screen, the LEDs and the saved PNG files. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.telmerix.bluetoothtesting;

import org.robolectric.annotation.GraphicsMode;
