/*
 * Inflates the subclass's layout into the popup during construction, so its root becomes child 0,
 * the content that BasePopupView measures touches against.
 */
package com.selbevia.midunovel.base.util.xpopup.impl;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;

import com.selbevia.midunovel.base.util.xpopup.core.BasePopupView;

/**
 * A popup whose content, the layout of getImplLayoutId(), fills the window. The layout is
 * inflated here, so a subclass finds its views right after super(context).
 */
public abstract class FullScreenPopupView extends BasePopupView {

    public FullScreenPopupView(@NonNull Context context) {
        super(context);
        LayoutInflater.from(context).inflate(getImplLayoutId(), this);
    }

    /**
     * Called from the superclass constructor before the subclass's fields are set, so it must
     * return a constant resource id.
     */
    protected abstract int getImplLayoutId();
}
