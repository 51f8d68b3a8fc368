package com.mivovio.sms

/** The server refused a request: [code] is the HTTP status, the message is the server's own text. */
class ApiException(val code: Int, message: String) : Exception(message)
