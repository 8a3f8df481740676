/*
 * Plain class with no fields, so two separate instances never compare equal.
 */
package com.galnoro.net

class OnSocketReconnect
