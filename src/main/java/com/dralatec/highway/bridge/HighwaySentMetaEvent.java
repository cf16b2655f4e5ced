package com.dralatec.highway.bridge;

/**
 * Event for when the meta data was sent to Highway.
 */
public class HighwaySentMetaEvent {
}
