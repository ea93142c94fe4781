/*
 * Declares an empty class with no fields or methods.
 */
package com.belnenor.pangousa.app.analytics;

public class GoogleAnalyticsManager {
}
