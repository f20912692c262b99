/*
 * Callback contract passing one boolean saying whether something is currently active.
 */
package com.renriro.composer.d;

public interface a {
    void a(boolean isActive);
}
