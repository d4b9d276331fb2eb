package org.aurona.slideshow.save;

/** The save service's handle on a running save; the service keeps one but sets none. */
public class SaveVideo {
}
