package com.galtenor.app.config;

import android.util.SparseIntArray;

import androidx.databinding.DataBinderMapper;

/**
 * Every package here declares a class with this name, so refer to it by package.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    // Empty: no layouts are registered in this module.
    private static final SparseIntArray LAYOUT_ID_LOOKUP = new SparseIntArray(0);
}
