/*
 * Keeps a list of strings in lifecycle-aware LiveData and hands it out only as read-only LiveData;
 * this class never sets a value itself.
 */
package com.priletra.generic.android.mobile.tv.viewModels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.List;

public class ChannelViewModel extends AndroidViewModel {
    private MutableLiveData<List<String>> data = new MutableLiveData<>();

    public ChannelViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<List<String>> getData() {
        return data;
    }
}
