package androidx.databinding;

import android.view.View;

/**
 * Stand-in for androidx.databinding's DataBinderMapper: the databinding runtime is not served by the
 * registries reached here. It declares the abstract methods that the DataBinderMapperImpl classes
 * implement; nothing calls them.
 */
public abstract class DataBinderMapper {

    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId);

    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId);

    public abstract int getLayoutId(String tag);

    /**
     * Unlike androidx, this stub has no collectDependencies(), which there returns an empty list.
     */
    public abstract String convertBrIdToString(int id);
}
