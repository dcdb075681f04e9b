package com.priletra.generic.android.mobile.tv;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.priletra.android.tools.Util;
import com.priletra.android.tools.base.vod.VodCategory;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Test helper for the VOD jobs (J20-J26). */
final class VodJobs {
    private VodJobs() {
    }

    /** A returning user: the login the app keeps ("user:password MD5") is found at the start. */
    static void keptLogin(String user, String passwordMd5) {
        Util.add(RuntimeEnvironment.getApplication(), "CREDENTIALS_KEY", user + ":" + passwordMd5);
    }

    static void demoLogin() {
        keptLogin("demo", "62cc2d8b4bf2d8728120d052163a77df");
    }

    /** The category of the list with the name. */
    static VodCategory named(List<VodCategory> list, String name) {
        for (VodCategory c : list) {
            if (name.equals(c.getName())) return c;
        }
        throw new AssertionError("no " + name);
    }

    /** The item view at position of the list, scrolled to and laid out. */
    static View item(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }
}
