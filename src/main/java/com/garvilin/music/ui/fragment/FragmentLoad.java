/*
 * The single hook that fragments implement for deferred loading.
 */
package com.garvilin.music.ui.fragment;

/**
 * 懒加载处理
 */
public interface FragmentLoad {
    void load();
}
