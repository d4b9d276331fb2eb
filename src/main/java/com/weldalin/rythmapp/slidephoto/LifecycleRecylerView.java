/*
 * A RecyclerView that is also a LifecycleOwner whose state is set by hand, so LiveData observers
 * can be bound to a single pager page. SlidePhotosFragment calls markStarted when the page is
 * attached to the pager and markDestroyed when it is removed, and the destroyed state makes
 * LiveData drop that page's observers.
 */
package com.weldalin.rythmapp.slidephoto;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.recyclerview.widget.RecyclerView;

public class LifecycleRecylerView extends RecyclerView implements LifecycleOwner {
    private LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

    public LifecycleRecylerView(@NonNull Context context) {
        super(context);
    }

    public LifecycleRecylerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LifecycleRecylerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void markStarted() {
        if (lifecycleRegistry != null)
            lifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
    }

    public void markDestroyed() {
        if (lifecycleRegistry != null)
            lifecycleRegistry.setCurrentState(Lifecycle.State.DESTROYED);
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    @Nullable
    @Override
    public Object getTag() {
        // Always returns a String, so callers can cast the result; with no tag set, this is the
        // text "null".
        return String.valueOf(super.getTag());
    }
}
