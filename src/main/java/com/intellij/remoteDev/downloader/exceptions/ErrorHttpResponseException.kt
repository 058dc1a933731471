/*
 * Carries a failed reply's HTTP status and body, both also in its message.
 */
package com.intellij.remoteDev.downloader.exceptions

class ErrorHttpResponseException(val responseCode: Int, val presentableMessage: String) :
    RuntimeException("HTTP $responseCode: $presentableMessage")
