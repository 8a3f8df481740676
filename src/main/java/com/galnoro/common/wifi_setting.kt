package com.galnoro.common

/**
 * Plain class, not a data class: equality is by reference and no field-based toString exists.
 */
class wifi_setting (val ssid : String, val passphrase : String){

}
