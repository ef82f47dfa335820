/*
 * A message-less IOException subtype that callers can catch apart from other I/O errors.
 */
package com.obtavo.aura.api

import java.io.IOException

class NoConnectivityException : IOException()
