package com.teldenex.loadout.data

import java.io.IOException

/** An API failure carrying its status. */
class ApiException(val status: Int, message: String) : IOException(message)
