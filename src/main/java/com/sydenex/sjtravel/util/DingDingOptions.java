/*
 * Defines six shared Universal Image Loader display settings that differ only in placeholder
 * images and memory caching. All of them cache to disk, ignore EXIF orientation, do not clear the
 * view before loading, and decode with power-of-two subsampling.
 */
package com.sydenex.sjtravel.util;

import com.sydenex.sjtravel.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class DingDingOptions {
	/**
	 * General option: placeholder1 while loading and on failure, no image set for an empty URI,
	 * and no memory cache. Its power-of-two scaling halves the decode size while the result still
	 * covers the target, so a 1600 px image in a 400 px view is read at a factor of 4.
	 */
	public static DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.placeholder1) // 设置图片下载期间显示的图片
			.showImageOnFail(R.drawable.placeholder1) // 设置图片加载或解码过程中发生错误显示的图片
			.resetViewBeforeLoading(false) // 设置图片在下载前是否重置，复位
			.cacheInMemory(false) // 设置下载的图片是否缓存在内存中
			.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
			.considerExifParams(false) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			// 设置图片以如何的编码方式显示
			.build(); // 构建完成
	/**
	 * City background: city_default on failure or an empty URI, nothing set while loading, and no
	 * memory cache.
	 */
	public static DisplayImageOptions options_city_background = new DisplayImageOptions.Builder()
			.showImageOnFail(R.drawable.city_default) // 设置图片加载或解码过程中发生错误显示的图片
			.showImageForEmptyUri(R.drawable.city_default)
			.resetViewBeforeLoading(false) // 设置图片在下载前是否重置，复位
			.cacheInMemory(false) // 设置下载的图片是否缓存在内存中
			.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
			.considerExifParams(false) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			// 设置图片以如何的编码方式显示
			.build(); // 构建完成
	/**
	 * User avatar: user_default for loading, failure and an empty URI, kept in memory as well as
	 * on disk.
	 */
	public static DisplayImageOptions options_user_default = new DisplayImageOptions.Builder()
			.showImageOnFail(R.drawable.user_default) // 设置图片加载或解码过程中发生错误显示的图片
			.showImageForEmptyUri(R.drawable.user_default)
			.showImageOnLoading(R.drawable.user_default) // 设置图片下载期间显示的图片
			.resetViewBeforeLoading(false) // 设置图片在下载前是否重置，复位
			.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
			.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
			.considerExifParams(false) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			// 设置图片以如何的编码方式显示
			.build(); // 构建完成
	/**
	 * Like options, but also shows placeholder1 for an empty URI and caches in memory.
	 */
	public static DisplayImageOptions options_placeholder1 = new DisplayImageOptions.Builder()
			.showImageOnFail(R.drawable.placeholder1) // 设置图片加载或解码过程中发生错误显示的图片
			.showImageForEmptyUri(R.drawable.placeholder1)
			.showImageOnLoading(R.drawable.placeholder1) // 设置图片下载期间显示的图片
			.resetViewBeforeLoading(false) // 设置图片在下载前是否重置，复位
			.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
			.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
			.considerExifParams(false) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			// 设置图片以如何的编码方式显示
			.build(); // 构建完成

	/**
	 * placeholder2 in all three cases; the only placeholder variant without memory caching.
	 */
	public static DisplayImageOptions options_placeholder2 = new DisplayImageOptions.Builder()
			.showImageOnFail(R.drawable.placeholder2) // 设置图片加载或解码过程中发生错误显示的图片
			.showImageForEmptyUri(R.drawable.placeholder2)
			.showImageOnLoading(R.drawable.placeholder2) // 设置图片下载期间显示的图片
			.resetViewBeforeLoading(false) // 设置图片在下载前是否重置，复位
			.cacheInMemory(false) // 设置下载的图片是否缓存在内存中
			.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
			.considerExifParams(false) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			// 设置图片以如何的编码方式显示
			.build(); // 构建完成
	/**
	 * placeholder3 in all three cases, cached in memory and on disk.
	 */
	public static DisplayImageOptions options_placeholder3 = new DisplayImageOptions.Builder()
			.showImageOnFail(R.drawable.placeholder3) // 设置图片加载或解码过程中发生错误显示的图片
			.showImageForEmptyUri(R.drawable.placeholder3)
			.showImageOnLoading(R.drawable.placeholder3) // 设置图片下载期间显示的图片
			.resetViewBeforeLoading(false) // 设置图片在下载前是否重置，复位
			.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
			.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
			.considerExifParams(false) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			// 设置图片以如何的编码方式显示
			.build(); // 构建完成
}
