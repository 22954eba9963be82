/*
 * Describes a view that can be placed in an overlay window, with a stored position, a fixed size,
 * a gravity and a list of WindowListener objects. It is added or removed with a callback and a
 * listener. WindowHelper supplies static entry points that mimic default arguments: a bit mask
 * picks which arguments are replaced before the call reaches the instance method.
 */
package com.syvaro.draw.windows;

import java.util.ArrayList;

public interface Window {
    final class WindowHelper {
        // Bits in $mask select which arguments fall back to their defaults
        public static void addToWindow(Window $this, int x, int y, Runnable callback, WindowListener listener, int $mask, Object this_) {
            // A non-null last argument is rejected before any work is done.
            if (this_ != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: addToWindow");
            }
            boolean z = true;
            // Bit 1 zeroes x, bit 2 zeroes y, bit 4 drops the callback and bit 8 drops the
            // listener. For example, mask 12 keeps x and y but passes a null callback and
            // listener, and mask 15 resets everything.
            if (($mask & 1) != 0) {
                x = 0;
            }
            if (($mask & 2) == 0) {
                z = false;
            }
            $this.addToWindow(x, z ? 0 : y, ($mask & 4) != 0 ? (Runnable) null : callback, ($mask & 8) != 0 ? (WindowListener) null : listener);
        }

        public static void addListener(Window $this, WindowListener listener) {
            // Null listeners are skipped, so this path never puts null into the list.
            if (listener != null) {
                $this.getListeners().add(listener);
            }
        }

        // Bits in $mask select which arguments fall back to their defaults
        public static void removeFromWindow(Window $this, int x, int y, Runnable callback, WindowListener listener, int $mask, Object this_) {
            if (this_ != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: removeFromWindow");
            }
            boolean z = true;
            if (($mask & 1) != 0) {
                x = 0;
            }
            if (($mask & 2) == 0) {
                z = false;
            }
            $this.removeFromWindow(x, z ? 0 : y, ($mask & 4) != 0 ? (Runnable) null : callback, ($mask & 8) != 0 ? (WindowListener) null : listener);
        }
    }

    /**
     * x and y are the requested position; an implementation may place itself from its stored
     * position instead.
     */
    void addToWindow(int x, int y, Runnable callback, WindowListener listener);

    int getCurrentX();

    int getCurrentY();

    int getWindowHeight();

    ArrayList<WindowListener> getListeners();

    int getGravity();

    int getWindowWidth();

    void removeFromWindow(int x, int y, Runnable callback, WindowListener listener);

    void setCurrentX(int i);

    void setCurrentY(int i);
}
