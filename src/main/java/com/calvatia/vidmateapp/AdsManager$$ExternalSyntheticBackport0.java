/*
 * Declares an empty final class with no members in the app package.
 */
package com.calvatia.vidmateapp;

public final class AdsManager$$ExternalSyntheticBackport0 {
}
