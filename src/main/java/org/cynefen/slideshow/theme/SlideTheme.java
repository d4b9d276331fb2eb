package org.cynefen.slideshow.theme;

/**
 * A slideshow theme: an intro in the background colour before the first slide and its fade
 * into it, and the fade out of the last slide into an outro; all in ms.
 */
public class SlideTheme {
    public final String name;
    public int introDuration;
    public int introTransitionDuration;
    public int outroTransitionDuration;
    public int outroDuration;

    public SlideTheme(String name, int intro, int introTransition, int outroTransition, int outro) {
        this.name = name;
        this.introDuration = intro;
        this.introTransitionDuration = introTransition;
        this.outroTransitionDuration = outroTransition;
        this.outroDuration = outro;
    }
}
