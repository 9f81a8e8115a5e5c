package com.brinerex.hedaplatform.model;

/**
 * Row type of MessagePersonAdapter; the adapter reads nothing from it.
 */
public class MessagePerson {
}
