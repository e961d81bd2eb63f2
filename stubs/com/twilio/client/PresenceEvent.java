/*
 * Stand-in for the Twilio Client SDK's PresenceEvent (see Twilio.java); no presence events are
 * sent here.
 */
package com.twilio.client;

public class PresenceEvent {
}
