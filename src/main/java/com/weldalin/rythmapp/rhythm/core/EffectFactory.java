/*
 * Turns style keys into drawing objects. createEffect matches a case-sensitive name against a
 * fixed set of Effect classes and returns null for an empty or unknown name. createParticle loads
 * the optional bitmap named in the data from the particle folder and picks a particle class from
 * the data's particle key. It then applies the data with setData before returning the particle.
 */
package com.weldalin.rythmapp.rhythm.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.weldalin.rythmapp.rhythm.effect.BirthdayCake;
import com.weldalin.rythmapp.rhythm.effect.BirthdayLight;
import com.weldalin.rythmapp.rhythm.effect.BirthdayParty;
import com.weldalin.rythmapp.rhythm.effect.Cloud;
import com.weldalin.rythmapp.rhythm.effect.Dolphin;
import com.weldalin.rythmapp.rhythm.effect.Effect;
import com.weldalin.rythmapp.rhythm.effect.Elephant;
import com.weldalin.rythmapp.rhythm.effect.Emoji;
import com.weldalin.rythmapp.rhythm.effect.GradientFrame;
import com.weldalin.rythmapp.rhythm.effect.Heart;
import com.weldalin.rythmapp.rhythm.effect.HeartFive;
import com.weldalin.rythmapp.rhythm.effect.HeartFour;
import com.weldalin.rythmapp.rhythm.effect.HeartTwo;
import com.weldalin.rythmapp.rhythm.effect.HeatOne;
import com.weldalin.rythmapp.rhythm.effect.JumpLine;
import com.weldalin.rythmapp.rhythm.effect.JumpRect;
import com.weldalin.rythmapp.rhythm.effect.Lamp;
import com.weldalin.rythmapp.rhythm.effect.LoveWords;
import com.weldalin.rythmapp.rhythm.effect.Music;
import com.weldalin.rythmapp.rhythm.effect.MusicWave;
import com.weldalin.rythmapp.rhythm.effect.NightCar;
import com.weldalin.rythmapp.rhythm.effect.ParticleLine;
import com.weldalin.rythmapp.rhythm.effect.ParticleLine2;
import com.weldalin.rythmapp.rhythm.effect.Radio;
import com.weldalin.rythmapp.rhythm.effect.Water;
import com.weldalin.rythmapp.rhythm.effect.Yeah;
import com.weldalin.rythmapp.rhythm.scene.ParticleBase;
import com.weldalin.rythmapp.rhythm.scene.style1.Style1Particle;
import com.weldalin.rythmapp.rhythm.scene.style10.Style10Particle;
import com.weldalin.rythmapp.rhythm.scene.style11.Style11Particle;
import com.weldalin.rythmapp.rhythm.scene.style2.Style2Particle;
import com.weldalin.rythmapp.rhythm.scene.style3.Style3Particle;
import com.weldalin.rythmapp.rhythm.scene.style4.Style4Particle;
import com.weldalin.rythmapp.rhythm.scene.style5.Style5Particle;
import com.weldalin.rythmapp.rhythm.scene.style6.Style6Particle;
import com.weldalin.rythmapp.rhythm.scene.style7.Style7Particle;
import com.weldalin.rythmapp.rhythm.scene.style8.Style8Particle;
import com.weldalin.rythmapp.rhythm.scene.style9.Style9Particle;
import com.weldalin.rythmapp.rhythm.particle.bean.ParticleData;
import com.weldalin.rythmapp.util.BitmapUtils;

public class EffectFactory {

    /**
     * A new instance is built on every call; nothing is cached or shared between callers.
     */
    public static Effect createEffect(String style) {
        if (!TextUtils.isEmpty(style)) {
            switch (style) {
                // Keys are compared as exact strings, so "heart" matches but "Heart" returns null.
                case "heart":
                    return new Heart();
                case "water":
                    return new Water();
                case "music":
                    return new Music();               
                case "cloud":
                    return new Cloud();
                case "emoji":
                    return new Emoji();
                // From here the keys are capitalised, so a lower-case "elephant" would not match.
                case "Elephant":
                    return new Elephant();
                case "Dolphin":
                    return new Dolphin();
                case "Radio":
                    return new Radio();
                case "BirthdayCake":
                    return new BirthdayCake();
                case "BirthdayLight":
                    return new BirthdayLight();
                case "BirthdayParty":
                    return new BirthdayParty();
                case "Lamp":
                    return new Lamp();
                case "Yeah":
                    return new Yeah();
                case "NightCar":
                    return new NightCar();
                case "JumpLine":
                    return new JumpLine();
                case "JumpRect":
                    return new JumpRect();
                case "ParticleLine":
                    return new ParticleLine();
                case "ParticleLine2":
                    return new ParticleLine2();
                case "LoveWords":
                    return new LoveWords();
                case "HeartFive":
                    return new HeartFive();
                case "HeartFour":
                    return new HeartFour();
                case "HeartTwo":
                    return new HeartTwo();
                case "MusicWave":
                    return new MusicWave();
                case "HeatOne":
                    return new HeatOne();
                case "GradientFrame":
                    return new GradientFrame();
            }
        }

        // Reached for a null, empty or unmatched style, so callers must handle null.
        return null;
    }

    /**
     * Each call builds a new particle and loads its bitmap again.
     */
    public static ParticleBase createParticle(Context context, ParticleData data) {

        // A null context or null data returns null before any bitmap is loaded.
        if (context == null || data == null) {
            return null;
        }

        // Fallback particle with an empty onUpdate. It is kept when the particle key matches no
        // case, so an unknown key still yields an object that gets setData.
        ParticleBase particle = new ParticleBase(context) {
            @Override
            protected void onUpdate(float time, float angle, float alpha, boolean beat) {

            }
        };

        Bitmap bitmap = null;
        // The bitmap name is optional; without it, bitmap stays null and is passed as null to
        // whichever style class is chosen.
        if (!TextUtils.isEmpty(data.getBitmap())) {
            // The name is requested under a particle/ prefix, so "star.png" becomes
            // "particle/star.png".
            bitmap = BitmapUtils.loadBitmap(context.getResources(), "particle/" + data.getBitmap());
        }

        // getParticle must not return null, since a switch on a null String throws
        // NullPointerException.
        switch (data.getParticle()) {
            case "p1":
                // Each matching case replaces the fallback built above.
                particle = new Style1Particle(context, bitmap);
                break;
            case "p2":
                particle = new Style2Particle(context, bitmap);
                break;
            case "p3":
                particle = new Style3Particle(context, bitmap);
                break;
            case "p4":
                particle = new Style4Particle(context, bitmap);
                break;
            case "p5":
                particle = new Style5Particle(context, bitmap);
                break;
            case "p6":
                particle = new Style6Particle(context, bitmap);
                break;
            case "p7":
                particle = new Style7Particle(context, bitmap);
                break;
            case "p8":
                // Only the p8 style also takes the count from the data.
                particle = new Style8Particle(context, bitmap, data.getCount());
                break;
            case "p9":
                particle = new Style9Particle(context, bitmap);
                break;
            case "p10":
                particle = new Style10Particle(context, bitmap);
                break;
            case "p11":
                particle = new Style11Particle(context, bitmap);
                break;
        }

        // setData runs on every path, including the fallback particle.
        particle.setData(data);

        return particle;
    }

}
