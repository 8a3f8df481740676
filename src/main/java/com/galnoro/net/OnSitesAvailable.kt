/*
 * Wraps a sites array; generated equality compares the array reference, not its elements.
 */
package com.galnoro.net

import com.galnoro.net.GalnoroService.model.SitesResponse

data class OnSitesAvailable(val sites : Array<SitesResponse>)
