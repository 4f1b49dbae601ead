/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.tordetix.util;

class Sentinel
{
}
