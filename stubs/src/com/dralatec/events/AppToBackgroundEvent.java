// Stand-in for the maker's core module (outside code): event posted on the core bus when the app goes to the background.
package com.dralatec.events;

public class AppToBackgroundEvent {
}
