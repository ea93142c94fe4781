/*
 * An empty class with no fields or methods.
 */
package com.belnenor.pangousa.utils;

public class TwitterAPI {
}
