/* Stand-in for the AMap search SDK's geocode result (plain stand-in, not rebuilt; written from the app's callers). */
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
