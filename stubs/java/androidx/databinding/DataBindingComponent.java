package androidx.databinding;

/**
 * Stand-in for androidx.databinding's DataBindingComponent, which DataBinderMapper's methods take;
 * the databinding runtime is not served here.
 */
public interface DataBindingComponent {
}
