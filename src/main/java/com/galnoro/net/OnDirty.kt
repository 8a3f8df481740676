/*
 * An empty class with no fields; an instance carries no data beyond its type.
 */
package com.galnoro.net

class OnDirty
