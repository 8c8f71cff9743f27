package com.ralvivan;

/**
 * Base of the local socket endpoints.
 */
abstract class SocketEndpoint {
}
