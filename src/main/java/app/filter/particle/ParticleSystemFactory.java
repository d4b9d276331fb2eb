/*
 * Maps a magic bean's name to the particle system class that renders it. It returns null when the
 * context, the bean or the name is missing, or when the name matches no case. MagicParticleFilter
 * calls it when it builds a finger particle system and checks for that null.
 */
package app.filter.particle;

import android.content.Context;
import android.util.Log;

import app.filter.particle.system.BalloonParticles;
import app.filter.particle.system.BubbleParticles;
import app.filter.particle.system.FireParticles;
import app.filter.particle.system.FlyHeartParticles;
import app.filter.particle.system.GpuFilter;
import app.filter.particle.system.HeartParticles;
import app.filter.particle.system.JellyfishParticles;
import app.filter.particle.system.LipsParticles;
import app.filter.particle.system.LoveParticles;
import app.filter.particle.system.NewYearParticles;
import app.filter.particle.system.NoteParticles;
import app.filter.particle.system.RoseParticles;
import app.filter.particle.system.SnowParticles;
import app.filter.particle.system.StardustParticles;
import app.filter.particle.system.StarParticles;

import org.cynefen.lib.filter.gpu.magicfinger.model.MagicBean;

public class ParticleSystemFactory {

    private static final String TAG = "ParticleSystemFactory";

    /**
     * Every failure path returns null rather than throwing, so the result must be checked before
     * use.
     */
    public static GpuFilter createParticleSystem(Context mContext, MagicBean magicBean) {
        if (mContext == null) {
            return null;
        }
        if (magicBean == null) {
            return null;
        }

        String magicName = magicBean.getMagicName();
        // Only a missing or empty name is logged; an unrecognised name falls through the switch
        // silently and still yields null.
        if (magicName == null || magicName.length() == 0) {
            Log.i(TAG, "create: MagicBean's magicName is error");
            return null;
        }
        GpuFilter particles = null;

        // A switch on a String compares with equals, so names are case-sensitive and must match
        // these lowercase keys exactly.
        switch (magicName) {
            case "flyheart":
                // Every case passes the context, an integer fixed for that effect and the bean
                // itself. The integers range from 30 for jellyfish to 300 for stardust, so
                // changing one affects only that effect.
                particles = new FlyHeartParticles(mContext, 90, magicBean);
                break;
            case "bubble":
                particles = new BubbleParticles(mContext, 90, magicBean);
                break;
            case "balloon":
                particles = new BalloonParticles(mContext, 90, magicBean);
                break;
            case "fire":
                particles = new FireParticles(mContext, 60, magicBean);
                break;
            case "lips":
                particles = new LipsParticles(mContext, 90, magicBean);
                break;
            case "love":
                particles = new LoveParticles(mContext, 90, magicBean);
                break;
            case "note":
                particles = new NoteParticles(mContext, 90, magicBean);
                break;
            case "rose":
                particles = new RoseParticles(mContext, 90, magicBean);
                break;
            case "snow":
                particles = new SnowParticles(mContext, 90, magicBean);
                break;
            case "star":
                particles = new StarParticles(mContext, 150, magicBean);
                break;
            case "heart":
                particles = new HeartParticles(mContext, 90, magicBean);
                break;
            case "stardust":
                particles = new StardustParticles(mContext, 300, magicBean);
                break;
            case "newyear":
                particles = new NewYearParticles(mContext, 90, magicBean);
                break;
            case "jellyfish":
                particles = new JellyfishParticles(mContext, 30, magicBean);
                break;
            default:
                break;
        }

        return particles;
    }


}
