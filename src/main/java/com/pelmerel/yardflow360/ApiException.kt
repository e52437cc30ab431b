/*
 * An HTTP error answer from the server: its status code and the message to show.
 */
package com.pelmerel.yardflow360

class ApiException(val code: Int, message: String) : Exception(message)
