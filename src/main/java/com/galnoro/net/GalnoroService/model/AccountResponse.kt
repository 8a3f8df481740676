/*
 * An empty type with no fields, so its instances hold no data.
 */
package com.galnoro.net.GalnoroService.model

class AccountResponse
