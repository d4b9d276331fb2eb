/*
 * Builds a single process-wide list of slideshow transition descriptors (TransRes) and looks them
 * up by name. getInstance creates the one instance under a class lock. Its constructor fills the
 * list through loadTransitions, which adds each entry via three public factories that all end in
 * createTransRes. Each factory fixes the resource type and save type, and moves its numeric
 * arguments into particular TransRes slots. After construction the shown code only reads the list,
 * in findTransByName, which scans it in insertion order.
 */
package org.cynefen.slideshow.trans;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.videoplus.musicvideo.slideshowtemp.R;

/**
 * Singleton holder; callers reach it only through getInstance or init, because the constructor is
 * private.
 */
public class TransitionRegistry {
    /**
     * Set to a fresh list in the constructor and filled there. The null check in findTransByName
     * covers the state before that assignment.
     */
    private List<TransRes> transitions = null;
    /**
     * Holds the application context that getInstance passes in. createTransRes uses it to resolve
     * a display string when an entry has no resPath.
     */
    private Context context;
    /**
     * Guarded by the class lock in getInstance. Once set, it is never cleared or replaced in this
     * code.
     */
    private static TransitionRegistry instance;

    /**
     * Loading runs in the constructor and builds every entry named in loadTransitions.
     * A display string is resolved there only for an entry given an empty resPath.
     */
    private TransitionRegistry(Context context) {
        this.context = context;
        // The list must exist before loadTransitions runs, because every line there calls add on
        // it.
        this.transitions = new ArrayList<>();
        // Runs once per process, since the constructor is reached only through the null check in
        // getInstance.
        this.loadTransitions();
    }

    /** Builds the list early, so the editors find it ready. */
    public static void init(Context context) {
        // The returned instance is discarded. The call only forces construction and loading if no
        // instance exists yet.
        getInstance(context);
    }

    /**
     * Returns the shared instance, creating it on the first call. Only the first caller's context
     * is used; contexts passed later are ignored. A null context on that first call fails at
     * getApplicationContext with a NullPointerException.
     */
    public static TransitionRegistry getInstance(Context context) {
        // The whole check-and-create sits inside one class-level lock. Two threads racing on the
        // first call therefore cannot both build a list; the second waits and then sees the
        // non-null instance.
        synchronized (TransitionRegistry.class) {
            if (instance == null) {
                // Storing the application context rather than the caller's context keeps the
                // singleton from holding on to a shorter-lived context such as an activity.
                instance = new TransitionRegistry(context.getApplicationContext());
            }

            return instance;
        }
    }

    /**
     * Builds one entry from the full positional argument list. The icon path is set from
     * resPath, and only when resPath is empty is it built from the display string of nameID,
     * which then depends on the resource configuration in effect. A display string of "Fence"
     * gives "trans/item/fence.jpg". The no-argument toLowerCase uses the default locale.
     */
    private TransRes createTransRes(String bundleName, int nameID, String filterName, String resPath, int duration, TransRes.ResType type, TransRes.ResSaveType resSaveType, int transIndex, int filterValue1, int filterValue2, int filterValue3, int filterValue4) {
        // Each call makes a new, independent TransRes. The factories return it without adding it
        // to the list; only loadTransitions adds.
        TransRes transRes = new TransRes();
        transRes.setName(bundleName);
        transRes.setNameResId(nameID);
        transRes.setDuration(duration);
        transRes.setFilterName(filterName);
        // Assigned first, even when empty or null, so that the branch below can overwrite it with
        // the derived icon path.
        transRes.setAssetPath(resPath);
        // the icon path is derived from the lower-cased display name only when no resPath is given
        if (TextUtils.isEmpty(resPath)) {
            // The derived path uses the string as it resolves now. An entry built under another
            // language would get a different file name. Every entry in loadTransitions passes a
            // non-empty resPath, so this branch is not reached there.
            transRes.setAssetPath("trans/item/" + this.context.getResources().getString(nameID).toLowerCase() + ".jpg");
        }
        // The type and save type come from the factory that was called. createMultiImageTrans sets
        // MUTIPLE_IMAGES_IN_ONE with ASSETS, and createFilterTrans sets FILTER with FILTER. The
        // first two entries set NOTRANS with ASSETS directly.
        transRes.setResType(type);
        transRes.setSaveType(resSaveType);
        // transIndex is non-zero only for multi-image entries. createFilterTrans always passes 0
        // here.
        transRes.setTransIndex(transIndex);
        transRes.setFilterValue1(filterValue1);
        transRes.setFilterValue2(filterValue2);
        transRes.setFilterValue3(filterValue3);
        transRes.setFilterValue4(filterValue4);
        return transRes;
    }

    /**
     * Fills the list in a fixed order, and that order is the insertion order findTransByName
     * scans. Each line supplies a bundle name, a string resource id, a filter or image name, an
     * icon path, a duration and numeric parameters. Moving a line changes list positions, but not
     * lookup by name.
     */
    private void loadTransitions() {
        // The first two entries are built directly with NOTRANS. They have duration 0, a null
        // filter name and all-zero numeric fields.
        this.transitions.add(this.createTransRes("trans_random", R.string.trans_random, null, "trans/trans_icon.png", 0, TransRes.ResType.NOTRANS, TransRes.ResSaveType.ASSETS, 0, 0, 0, 0, 0));
        this.transitions.add(this.createTransRes("trans_none", R.string.trans_none, null, "trans/trans_icon.png", 0, TransRes.ResType.NOTRANS, TransRes.ResSaveType.ASSETS, 0, 0, 0, 0, 0));
        // This is the only "Transparent" filter entry. Through createSimpleFilterTrans it gets
        // filterValue1 0, filterValue2 0 and filterValue3 0.
        this.transitions.add(this.createSimpleFilterTrans("trans_gradient", R.string.trans_gradient, "Transparent", "trans/trans_icon.png", 1000, 0, 0));
        // Multi-image entries pass the image asset as filterName and a per-item icon as resPath.
        // For fence, createMultiImageTrans shifts its last two arguments, so the result has
        // transIndex 15, filterValue1 1 and the other filter values 0.
        this.transitions.add(this.createMultiImageTrans("trans_fence", R.string.trans_fence, "trans/fence.jpg", "trans/item/fence.jpg", 1000, 15, 1));
        this.transitions.add(this.createMultiImageTrans("trans_burn", R.string.trans_burn, "trans/burn.jpg", "trans/item/burn.jpg", 1000, 15, 0));
        this.transitions.add(this.createMultiImageTrans("trans_screw", R.string.trans_screw, "trans/taiji.jpg", "trans/item/screw.jpg", 1000, 15, 0));
        // The six "Blind" entries differ only in filterValue2, from 1 to 6. Each gets filterValue3
        // 0 from createSimpleFilterTrans.
        this.transitions.add(this.createSimpleFilterTrans("trans_blinds_1", R.string.trans_blinds_1, "Blind", "trans/trans_icon.png", 1000, 0, 1));
        this.transitions.add(this.createSimpleFilterTrans("trans_blinds_2", R.string.trans_blinds_2, "Blind", "trans/trans_icon.png", 1000, 0, 2));
        this.transitions.add(this.createSimpleFilterTrans("trans_blinds_3", R.string.trans_blinds_3, "Blind", "trans/trans_icon.png", 1000, 0, 3));
        this.transitions.add(this.createSimpleFilterTrans("trans_blinds_4", R.string.trans_blinds_4, "Blind", "trans/trans_icon.png", 1000, 0, 4));
        this.transitions.add(this.createSimpleFilterTrans("trans_blinds_5", R.string.trans_blinds_5, "Blind", "trans/trans_icon.png", 1000, 0, 5));
        this.transitions.add(this.createSimpleFilterTrans("trans_blinds_6", R.string.trans_blinds_6, "Blind", "trans/trans_icon.png", 1000, 0, 6));
        // Through createFilterTrans the third numeric argument becomes filterValue3. For trans_t_1
        // that gives filterValue1 0, filterValue2 1, filterValue3 1 and duration 1000.
        this.transitions.add(this.createFilterTrans("trans_t_1", R.string.trans_t_1, "Transfer", "trans/trans_icon.png", 1000, 0, 1, 1));
        this.transitions.add(this.createFilterTrans("trans_t_2", R.string.trans_t_2, "Transfer", "trans/trans_icon.png", 1000, 0, 2, 1));
        this.transitions.add(this.createFilterTrans("trans_t_3", R.string.trans_t_3, "Transfer", "trans/trans_icon.png", 1000, 0, 3, 1));
        this.transitions.add(this.createFilterTrans("trans_t_4", R.string.trans_t_4, "Transfer", "trans/trans_icon.png", 1000, 0, 4, 1));
        // trans_o_1 to trans_o_4 use filterValue2 19 to 22 with filterValue3 1 and duration 1000.
        // The same four values come back at the end of the list with filterValue3 0 and duration
        // 600.
        this.transitions.add(this.createFilterTrans("trans_o_1", R.string.trans_o_1, "Transfer", "trans/trans_icon.png", 1000, 0, 19, 1));
        this.transitions.add(this.createFilterTrans("trans_o_2", R.string.trans_o_2, "Transfer", "trans/trans_icon.png", 1000, 0, 20, 1));
        this.transitions.add(this.createFilterTrans("trans_o_3", R.string.trans_o_3, "Transfer", "trans/trans_icon.png", 1000, 0, 21, 1));
        this.transitions.add(this.createFilterTrans("trans_o_4", R.string.trans_o_4, "Transfer", "trans/trans_icon.png", 1000, 0, 22, 1));
        // From here most "Transfer" entries use duration 600. This one gives filterValue2 23 and
        // filterValue3 0.
        this.transitions.add(this.createFilterTrans("trans_o_5", R.string.trans_o_5, "Transfer", "trans/trans_icon.png", 600, 0, 23, 0));
        this.transitions.add(this.createFilterTrans("trans_o_6", R.string.trans_o_6, "Transfer", "trans/trans_icon.png", 600, 0, 24, 0));
        this.transitions.add(this.createFilterTrans("trans_o_7", R.string.trans_o_7, "Transfer", "trans/trans_icon.png", 600, 0, 25, 0));
        this.transitions.add(this.createFilterTrans("trans_o_8", R.string.trans_o_8, "Transfer", "trans/trans_icon.png", 600, 0, 26, 0));
        // trans_ripple takes filterValue2 27 and sits between the o and t groups, not next to the
        // neighbouring values.
        this.transitions.add(this.createFilterTrans("trans_ripple", R.string.trans_ripple, "Transfer", "trans/trans_icon.png", 600, 0, 27, 1));
        // trans_t_5 to trans_t_12 reuse filterValue2 1 to 8. The first four of these overlap
        // trans_t_1 to trans_t_4, but here filterValue3 is 0 and the duration is 600.
        this.transitions.add(this.createFilterTrans("trans_t_5", R.string.trans_t_5, "Transfer", "trans/trans_icon.png", 600, 0, 1, 0));
        this.transitions.add(this.createFilterTrans("trans_t_6", R.string.trans_t_6, "Transfer", "trans/trans_icon.png", 600, 0, 2, 0));
        this.transitions.add(this.createFilterTrans("trans_t_7", R.string.trans_t_7, "Transfer", "trans/trans_icon.png", 600, 0, 3, 0));
        this.transitions.add(this.createFilterTrans("trans_t_8", R.string.trans_t_8, "Transfer", "trans/trans_icon.png", 600, 0, 4, 0));
        this.transitions.add(this.createFilterTrans("trans_t_9", R.string.trans_t_9, "Transfer", "trans/trans_icon.png", 600, 0, 5, 0));
        this.transitions.add(this.createFilterTrans("trans_t_10", R.string.trans_t_10, "Transfer", "trans/trans_icon.png", 600, 0, 6, 0));
        this.transitions.add(this.createFilterTrans("trans_t_11", R.string.trans_t_11, "Transfer", "trans/trans_icon.png", 600, 0, 7, 0));
        this.transitions.add(this.createFilterTrans("trans_t_12", R.string.trans_t_12, "Transfer", "trans/trans_icon.png", 600, 0, 8, 0));
        // trans_o_9 to trans_o_12 continue the 600-duration run with filterValue2 9 to 12 and
        // filterValue3 1.
        this.transitions.add(this.createFilterTrans("trans_o_9", R.string.trans_o_9, "Transfer", "trans/trans_icon.png", 600, 0, 9, 1));
        this.transitions.add(this.createFilterTrans("trans_o_10", R.string.trans_o_10, "Transfer", "trans/trans_icon.png", 600, 0, 10, 1));
        this.transitions.add(this.createFilterTrans("trans_o_11", R.string.trans_o_11, "Transfer", "trans/trans_icon.png", 600, 0, 11, 1));
        this.transitions.add(this.createFilterTrans("trans_o_12", R.string.trans_o_12, "Transfer", "trans/trans_icon.png", 600, 0, 12, 1));
        // The gate entries 1 to 6 take filterValue2 13 to 18. Entries 7 to 10 jump to 28 to 31,
        // after the ripple value 27.
        this.transitions.add(this.createFilterTrans("trans_gate_1", R.string.trans_gate_1, "Transfer", "trans/trans_icon.png", 600, 0, 13, 1));
        this.transitions.add(this.createFilterTrans("trans_gate_2", R.string.trans_gate_2, "Transfer", "trans/trans_icon.png", 600, 0, 14, 1));
        this.transitions.add(this.createFilterTrans("trans_gate_3", R.string.trans_gate_3, "Transfer", "trans/trans_icon.png", 600, 0, 15, 1));
        this.transitions.add(this.createFilterTrans("trans_gate_4", R.string.trans_gate_4, "Transfer", "trans/trans_icon.png", 600, 0, 16, 1));
        this.transitions.add(this.createFilterTrans("trans_gate_5", R.string.trans_gate_5, "Transfer", "trans/trans_icon.png", 600, 0, 17, 1));
        this.transitions.add(this.createFilterTrans("trans_gate_6", R.string.trans_gate_6, "Transfer", "trans/trans_icon.png", 600, 0, 18, 1));
        this.transitions.add(this.createFilterTrans("trans_gate_7", R.string.trans_gate_7, "Transfer", "trans/trans_icon.png", 600, 0, 28, 1));
        this.transitions.add(this.createFilterTrans("trans_gate_8", R.string.trans_gate_8, "Transfer", "trans/trans_icon.png", 600, 0, 29, 1));
        this.transitions.add(this.createFilterTrans("trans_gate_9", R.string.trans_gate_9, "Transfer", "trans/trans_icon.png", 600, 0, 30, 1));
        this.transitions.add(this.createFilterTrans("trans_gate_10", R.string.trans_gate_10, "Transfer", "trans/trans_icon.png", 600, 0, 31, 1));
        // The four wave entries take filterValue2 32 to 35, the last "Transfer" values before the
        // "FanTransfer" group.
        this.transitions.add(this.createFilterTrans("trans_wave_1", R.string.trans_wave_1, "Transfer", "trans/trans_icon.png", 600, 0, 32, 1));
        this.transitions.add(this.createFilterTrans("trans_wave_2", R.string.trans_wave_2, "Transfer", "trans/trans_icon.png", 600, 0, 33, 1));
        this.transitions.add(this.createFilterTrans("trans_wave_3", R.string.trans_wave_3, "Transfer", "trans/trans_icon.png", 600, 0, 34, 1));
        this.transitions.add(this.createFilterTrans("trans_wave_4", R.string.trans_wave_4, "Transfer", "trans/trans_icon.png", 600, 0, 35, 1));
        // The "FanTransfer" entries all use createSimpleFilterTrans with duration 1000,
        // filterValue1 0 and filterValue3 0. Only filterValue2 changes; the sectors use 1 to 26.
        this.transitions.add(this.createSimpleFilterTrans("trans_sector_1", R.string.trans_sector_1, "FanTransfer", "trans/trans_icon.png", 1000, 0, 1));
        this.transitions.add(this.createSimpleFilterTrans("trans_sector_2", R.string.trans_sector_2, "FanTransfer", "trans/trans_icon.png", 1000, 0, 2));
        this.transitions.add(this.createSimpleFilterTrans("trans_sector_3", R.string.trans_sector_3, "FanTransfer", "trans/trans_icon.png", 1000, 0, 3));
        this.transitions.add(this.createSimpleFilterTrans("trans_sector_4", R.string.trans_sector_4, "FanTransfer", "trans/trans_icon.png", 1000, 0, 4));
        this.transitions.add(this.createSimpleFilterTrans("trans_sector_5", R.string.trans_sector_5, "FanTransfer", "trans/trans_icon.png", 1000, 0, 5));
        this.transitions.add(this.createSimpleFilterTrans("trans_sector_6", R.string.trans_sector_6, "FanTransfer", "trans/trans_icon.png", 1000, 0, 6));
        this.transitions.add(this.createSimpleFilterTrans("trans_sector_7", R.string.trans_sector_7, "FanTransfer", "trans/trans_icon.png", 1000, 0, 7));
        this.transitions.add(this.createSimpleFilterTrans("trans_sector_8", R.string.trans_sector_8, "FanTransfer", "trans/trans_icon.png", 1000, 0, 8));
        this.transitions.add(this.createSimpleFilterTrans("trans_sector_9", R.string.trans_sector_9, "FanTransfer", "trans/trans_icon.png", 1000, 0, 9));
        this.transitions.add(this.createSimpleFilterTrans("trans_sector_10", R.string.trans_sector_10, "FanTransfer", "trans/trans_icon.png", 1000, 0, 10));
        this.transitions.add(this.createSimpleFilterTrans("trans_sector_11", R.string.trans_sector_11, "FanTransfer", "trans/trans_icon.png", 1000, 0, 11));
        this.transitions.add(this.createSimpleFilterTrans("trans_sector_12", R.string.trans_sector_12, "FanTransfer", "trans/trans_icon.png", 1000, 0, 12));
        this.transitions.add(this.createSimpleFilterTrans("trans_sector_13", R.string.trans_sector_13, "FanTransfer", "trans/trans_icon.png", 1000, 0, 13));
        this.transitions.add(this.createSimpleFilterTrans("trans_sector_14", R.string.trans_sector_14, "FanTransfer", "trans/trans_icon.png", 1000, 0, 14));
        this.transitions.add(this.createSimpleFilterTrans("trans_sector_15", R.string.trans_sector_15, "FanTransfer", "trans/trans_icon.png", 1000, 0, 15));
        this.transitions.add(this.createSimpleFilterTrans("trans_sector_16", R.string.trans_sector_16, "FanTransfer", "trans/trans_icon.png", 1000, 0, 16));
        this.transitions.add(this.createSimpleFilterTrans("trans_sector_17", R.string.trans_sector_17, "FanTransfer", "trans/trans_icon.png", 1000, 0, 17));
        this.transitions.add(this.createSimpleFilterTrans("trans_sector_18", R.string.trans_sector_18, "FanTransfer", "trans/trans_icon.png", 1000, 0, 18));
        this.transitions.add(this.createSimpleFilterTrans("trans_sector_19", R.string.trans_sector_19, "FanTransfer", "trans/trans_icon.png", 1000, 0, 19));
        this.transitions.add(this.createSimpleFilterTrans("trans_sector_20", R.string.trans_sector_20, "FanTransfer", "trans/trans_icon.png", 1000, 0, 20));
        this.transitions.add(this.createSimpleFilterTrans("trans_sector_21", R.string.trans_sector_21, "FanTransfer", "trans/trans_icon.png", 1000, 0, 21));
        this.transitions.add(this.createSimpleFilterTrans("trans_sector_22", R.string.trans_sector_22, "FanTransfer", "trans/trans_icon.png", 1000, 0, 22));
        this.transitions.add(this.createSimpleFilterTrans("trans_sector_23", R.string.trans_sector_23, "FanTransfer", "trans/trans_icon.png", 1000, 0, 23));
        this.transitions.add(this.createSimpleFilterTrans("trans_sector_24", R.string.trans_sector_24, "FanTransfer", "trans/trans_icon.png", 1000, 0, 24));
        this.transitions.add(this.createSimpleFilterTrans("trans_sector_25", R.string.trans_sector_25, "FanTransfer", "trans/trans_icon.png", 1000, 0, 25));
        this.transitions.add(this.createSimpleFilterTrans("trans_sector_26", R.string.trans_sector_26, "FanTransfer", "trans/trans_icon.png", 1000, 0, 26));
        // The diamond entries continue the same sequence with filterValue2 27 to 34, and oval_1
        // and oval_2 follow with 35 and 36.
        this.transitions.add(this.createSimpleFilterTrans("trans_diamond_1", R.string.trans_diamond_1, "FanTransfer", "trans/trans_icon.png", 1000, 0, 27));
        this.transitions.add(this.createSimpleFilterTrans("trans_diamond_2", R.string.trans_diamond_2, "FanTransfer", "trans/trans_icon.png", 1000, 0, 28));
        this.transitions.add(this.createSimpleFilterTrans("trans_diamond_3", R.string.trans_diamond_3, "FanTransfer", "trans/trans_icon.png", 1000, 0, 29));
        this.transitions.add(this.createSimpleFilterTrans("trans_diamond_4", R.string.trans_diamond_4, "FanTransfer", "trans/trans_icon.png", 1000, 0, 30));
        this.transitions.add(this.createSimpleFilterTrans("trans_diamond_5", R.string.trans_diamond_5, "FanTransfer", "trans/trans_icon.png", 1000, 0, 31));
        this.transitions.add(this.createSimpleFilterTrans("trans_diamond_6", R.string.trans_diamond_6, "FanTransfer", "trans/trans_icon.png", 1000, 0, 32));
        this.transitions.add(this.createSimpleFilterTrans("trans_diamond_7", R.string.trans_diamond_7, "FanTransfer", "trans/trans_icon.png", 1000, 0, 33));
        this.transitions.add(this.createSimpleFilterTrans("trans_diamond_8", R.string.trans_diamond_8, "FanTransfer", "trans/trans_icon.png", 1000, 0, 34));
        this.transitions.add(this.createSimpleFilterTrans("trans_oval_1", R.string.trans_oval_1, "FanTransfer", "trans/trans_icon.png", 1000, 0, 35));
        this.transitions.add(this.createSimpleFilterTrans("trans_oval_2", R.string.trans_oval_2, "FanTransfer", "trans/trans_icon.png", 1000, 0, 36));
        // feather_1 and feather_2 carry filterValue2 61 and 62 yet sit between oval_2 and oval_3.
        // List order therefore does not follow the filterValue2 numbering here.
        this.transitions.add(this.createSimpleFilterTrans("trans_feather_1", R.string.trans_feather_1, "FanTransfer", "trans/trans_icon.png", 1000, 0, 61));
        this.transitions.add(this.createSimpleFilterTrans("trans_feather_2", R.string.trans_feather_2, "FanTransfer", "trans/trans_icon.png", 1000, 0, 62));
        this.transitions.add(this.createSimpleFilterTrans("trans_oval_3", R.string.trans_oval_3, "FanTransfer", "trans/trans_icon.png", 1000, 0, 37));
        this.transitions.add(this.createSimpleFilterTrans("trans_oval_4", R.string.trans_oval_4, "FanTransfer", "trans/trans_icon.png", 1000, 0, 38));
        this.transitions.add(this.createSimpleFilterTrans("trans_oval_5", R.string.trans_oval_5, "FanTransfer", "trans/trans_icon.png", 1000, 0, 39));
        this.transitions.add(this.createSimpleFilterTrans("trans_oval_6", R.string.trans_oval_6, "FanTransfer", "trans/trans_icon.png", 1000, 0, 40));
        this.transitions.add(this.createSimpleFilterTrans("trans_oval_7", R.string.trans_oval_7, "FanTransfer", "trans/trans_icon.png", 1000, 0, 41));
        this.transitions.add(this.createSimpleFilterTrans("trans_oval_8", R.string.trans_oval_8, "FanTransfer", "trans/trans_icon.png", 1000, 0, 42));
        this.transitions.add(this.createSimpleFilterTrans("trans_oval_9", R.string.trans_oval_9, "FanTransfer", "trans/trans_icon.png", 1000, 0, 43));
        this.transitions.add(this.createSimpleFilterTrans("trans_oval_10", R.string.trans_oval_10, "FanTransfer", "trans/trans_icon.png", 1000, 0, 44));
        this.transitions.add(this.createSimpleFilterTrans("trans_oval_11", R.string.trans_oval_11, "FanTransfer", "trans/trans_icon.png", 1000, 0, 45));
        this.transitions.add(this.createSimpleFilterTrans("trans_oval_12", R.string.trans_oval_12, "FanTransfer", "trans/trans_icon.png", 1000, 0, 46));
        this.transitions.add(this.createSimpleFilterTrans("trans_oval_13", R.string.trans_oval_13, "FanTransfer", "trans/trans_icon.png", 1000, 0, 47));
        this.transitions.add(this.createSimpleFilterTrans("trans_oval_14", R.string.trans_oval_14, "FanTransfer", "trans/trans_icon.png", 1000, 0, 48));
        this.transitions.add(this.createSimpleFilterTrans("trans_oval_15", R.string.trans_oval_15, "FanTransfer", "trans/trans_icon.png", 1000, 0, 49));
        this.transitions.add(this.createSimpleFilterTrans("trans_oval_16", R.string.trans_oval_16, "FanTransfer", "trans/trans_icon.png", 1000, 0, 50));
        this.transitions.add(this.createSimpleFilterTrans("trans_oval_17", R.string.trans_oval_17, "FanTransfer", "trans/trans_icon.png", 1000, 0, 51));
        this.transitions.add(this.createSimpleFilterTrans("trans_oval_18", R.string.trans_oval_18, "FanTransfer", "trans/trans_icon.png", 1000, 0, 52));
        this.transitions.add(this.createSimpleFilterTrans("trans_oval_19", R.string.trans_oval_19, "FanTransfer", "trans/trans_icon.png", 1000, 0, 53));
        this.transitions.add(this.createSimpleFilterTrans("trans_oval_20", R.string.trans_oval_20, "FanTransfer", "trans/trans_icon.png", 1000, 0, 54));
        this.transitions.add(this.createSimpleFilterTrans("trans_oval_21", R.string.trans_oval_21, "FanTransfer", "trans/trans_icon.png", 1000, 0, 55));
        this.transitions.add(this.createSimpleFilterTrans("trans_oval_22", R.string.trans_oval_22, "FanTransfer", "trans/trans_icon.png", 1000, 0, 56));
        // feather_3 to feather_6 take filterValue2 57 to 60, directly after oval_22 with 56.
        this.transitions.add(this.createSimpleFilterTrans("trans_feather_3", R.string.trans_feather_3, "FanTransfer", "trans/trans_icon.png", 1000, 0, 57));
        this.transitions.add(this.createSimpleFilterTrans("trans_feather_4", R.string.trans_feather_4, "FanTransfer", "trans/trans_icon.png", 1000, 0, 58));
        this.transitions.add(this.createSimpleFilterTrans("trans_feather_5", R.string.trans_feather_5, "FanTransfer", "trans/trans_icon.png", 1000, 0, 59));
        this.transitions.add(this.createSimpleFilterTrans("trans_feather_6", R.string.trans_feather_6, "FanTransfer", "trans/trans_icon.png", 1000, 0, 60));
        // These four repeat filterValue2 19 to 22 from trans_o_1 to trans_o_4, but with
        // filterValue3 0 and duration 600.
        this.transitions.add(this.createFilterTrans("trans_o_13", R.string.trans_o_13, "Transfer", "trans/trans_icon.png", 600, 0, 19, 0));
        this.transitions.add(this.createFilterTrans("trans_o_14", R.string.trans_o_14, "Transfer", "trans/trans_icon.png", 600, 0, 20, 0));
        this.transitions.add(this.createFilterTrans("trans_o_15", R.string.trans_o_15, "Transfer", "trans/trans_icon.png", 600, 0, 21, 0));
        this.transitions.add(this.createFilterTrans("trans_o_16", R.string.trans_o_16, "Transfer", "trans/trans_icon.png", 600, 0, 22, 0));
    }

    /**
     * The argument names shift on the way to createTransRes: filterValue1 becomes transIndex and
     * filterValue2 becomes filterValue1. The remaining three values are set to 0.
     */
    public TransRes createMultiImageTrans(String bundleName, int nameID, String filterName, String resPath, int duration, int filterValue1, int filterValue2) {
        return this.createTransRes(bundleName, nameID, filterName, resPath, duration, TransRes.ResType.MUTIPLE_IMAGES_IN_ONE, TransRes.ResSaveType.ASSETS, filterValue1, filterValue2, 0, 0, 0);
    }

    /**
     * Delegates to createFilterTrans with filterValue3 fixed at 0, so the result still has type
     * FILTER and save type FILTER.
     */
    public TransRes createSimpleFilterTrans(String bundleName, int nameID, String filterName, String resPath, int duration, int filterValue1, int filterValue2) {
        return this.createFilterTrans(bundleName, nameID, filterName, resPath, duration, filterValue1, filterValue2, 0);
    }

    /**
     * The three values keep their own slots. transIndex and filterValue4 are always 0 for entries
     * built here.
     */
    public TransRes createFilterTrans(String bundleName, int nameID, String filterName, String resPath, int duration, int filterValue1, int filterValue2, int filterValue3) {
        return this.createTransRes(bundleName, nameID, filterName, resPath, duration, TransRes.ResType.FILTER, TransRes.ResSaveType.FILTER, 0, filterValue1, filterValue2, filterValue3, 0);
    }

    /**
     * Returns the first entry whose name equals transName, or null if none matches or the list is
     * empty. A null transName never matches, because every entry in loadTransitions has a non-null
     * name.
     */
    public TransRes findTransByName(String transName) {
        // Guards against a list that is null or empty; both cases fall through to the same null
        // result as a failed search.
        if (this.transitions != null && this.transitions.size() > 0) {
            for (TransRes transRes : this.transitions) {
                // TextUtils.equals treats two nulls as equal and compares with equals otherwise,
                // so the comparison is case-sensitive.
                if (TextUtils.equals(transName, transRes.getName())) {
                    return transRes;
                }
            }

            // Reached when the scan finds no match. Callers must handle null instead of an
            // exception.
            return null;
        } else {
            return null;
        }
    }
}
