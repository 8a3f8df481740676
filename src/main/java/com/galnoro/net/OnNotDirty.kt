/*
 * A plain class with no fields, so its instances compare by identity, not value.
 */
package com.galnoro.net

class OnNotDirty
