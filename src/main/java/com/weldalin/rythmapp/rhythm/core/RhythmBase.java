/*
 * Empty abstract type that declares no fields or methods.
 */
package com.weldalin.rythmapp.rhythm.core;

public abstract class RhythmBase {
}
