package com.brinerex.hedaplatform.model;

/**
 * Row type of TroubleAdapter; the adapter reads nothing from it.
 */
public class Trouble {
}
