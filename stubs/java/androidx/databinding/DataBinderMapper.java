package androidx.databinding;

/**
 * Stand-in for androidx.databinding's DataBinderMapper: the databinding runtime is not served by the
 * registries reached here. The DataBinderMapperImpl classes extend it and nothing calls them, so it
 * holds no members.
 */
public abstract class DataBinderMapper {
}
