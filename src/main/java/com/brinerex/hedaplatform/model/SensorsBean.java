package com.brinerex.hedaplatform.model;

/**
 * Element type of NearbyViewItem's sensor list; no member of it is read.
 */
public class SensorsBean {
}
