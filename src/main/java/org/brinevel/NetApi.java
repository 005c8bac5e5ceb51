package org.brinevel;

/**
 * The script global Net. It offers no calls yet.
 */
public class NetApi {
}
