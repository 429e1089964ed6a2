/*
 * Full-screen confirmation popup built from the fox_tuia_confirm_dialog layout, whose cancel and
 * OK buttons both simply dismiss it. The constructor stores the given URL and then calls initView,
 * so the layout's views are looked up right after the superclass constructor runs.
 */
package com.selbevia.midunovel.nativead;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.selbevia.midunovel.base.util.xpopup.impl.FullScreenPopupView;

/**
 * 弹框
 */
class AdConfirmDialog extends FullScreenPopupView {

    private String mUrl;//链接

    protected AdConfirmDialog(@NonNull Context context, String url) {
        super(context);
        this.mUrl = url;
        initView();
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.fox_tuia_confirm_dialog;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
    }

    private void initView() {
        TextView tv_content = findViewById(R.id.tv_content);
        TextView tv_cancel = findViewById(R.id.tv_cancel);
        TextView tv_ok = findViewById(R.id.tv_ok);

        // Both buttons behave the same way: each one only closes the popup and takes no other
        // action.
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
