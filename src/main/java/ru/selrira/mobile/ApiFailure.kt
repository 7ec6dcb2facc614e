/*
 * An IOException that also carries an integer status code with its message.
 */
package ru.selrira.mobile

import java.io.IOException

class ApiFailure(val status: Int, message: String) : IOException(message)
