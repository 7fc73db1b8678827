/*
 * Stand-in for the Audience Network ad service (com.facebook.ads 6.x is not served here): no ad
 * service is reached and nothing is shown.
 */
package com.facebook.ads;

/**
 * Empty, unlike the library's Ad, which declares methods such as destroy and getPlacementId.
 */
public interface Ad {
}
