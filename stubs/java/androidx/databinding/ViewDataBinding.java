package androidx.databinding;

/**
 * Stand-in for androidx.databinding's ViewDataBinding, the type that DataBinderMapper hands back;
 * the databinding runtime is not served here, and no binding is ever made.
 */
public abstract class ViewDataBinding {
}
