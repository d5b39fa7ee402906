/*
 * Stretches a ViewPager banner and an ImageView while the user pulls down, then springs them back
 * on release, reporting both through an OnScrollGesture listener. setImageBitMap supplies the
 * bitmap, image and pager, sizes the pager to the screen-width-fitted bitmap and stores the base
 * matrix. Touch handling and a Handler share startPoint, currentMatrix and scaleY to enlarge the
 * banner, then shrink it every 20 ms. setImageBitMap and setOnScrollGesture must both be called
 * before touches arrive, because the touch and rebound code use the image, pager and listener
 * directly.
 */
package com.sydenex.sjtravel.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

/**
 * 下拉时放大头部ViewPager图片、松手后回弹的ScrollView
 */

public class ViewPagerImageScrollView extends ScrollView {
	private ImageView image;
	private ViewPager bannerPager;
	private Context mContext;
	private int mode = 0;// 当前模式
	private final int MODE_DRAG = 1; // 拖拽事件
	private Matrix defaultMatrix = new Matrix();// 用于归位
	private Matrix currentMatrix = new Matrix();// 用于记录当前状态
	private Matrix matrix = new Matrix();
	private float imgHeight;// 图片的高度
	private float imgWidth;// 图片的宽度
	/**
	 * Pull distance the rebound starts from; it is halved minus one per step, and zero means
	 * nothing is pending.
	 */
	private float scaleY = 0;
	// 触摸的开始位置
	private PointF startPoint = new PointF();
	private static final int BACK_SCALE = 0;// 回到原来的位置
	private int displayWidth;
	private Bitmap bmp;
	private boolean isBacking = false;

	/**
	 * onScrollPulldown fires on each move that enlarges the banner; OnScrollLetgo fires once the
	 * rebound has restored the base size.
	 */
	public interface OnScrollGesture {
		void OnScrollLetgo();

		void onScrollPulldown();
	};

	private OnScrollGesture onScrollGesture;

	public void setOnScrollGesture(OnScrollGesture onScrollGesture) {
		this.onScrollGesture = onScrollGesture;
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BACK_SCALE:
				// For example, scaleY 200 with imgHeight 720 gives (100 + 720) / 720 ≈ 1.139.
				final float scale = (scaleY / 2 + imgHeight) / imgHeight;
				// 设置缩放的效果（类似于弹簧回弹）
				if (scaleY > 0) {
					isBacking = true;
					matrix.set(currentMatrix);
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							(int) (imgWidth * scale), (int) (imgHeight * scale));
					bannerPager.setLayoutParams(lp);
					// The horizontal factor is the step scale times imgWidth / imgHeight, not the
					// scale itself. For a 1080×720 banner at scale 1.25, that is 1.875
					// horizontally and 1.25 vertically, applied about the top-left corner.
					matrix.postScale(imgWidth * scale / imgHeight, scale);
					image.setImageMatrix(matrix);
					// Halving minus one brings 200 below zero after seven steps, which then takes
					// the else branch.
					scaleY = scaleY / 2 - 1;
					mHandler.sendEmptyMessageDelayed(BACK_SCALE, 20);
				} else {
					scaleY = 0;
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) imgWidth,
							(int) imgHeight);
					bannerPager.setLayoutParams(lp);
					matrix.set(defaultMatrix);
					image.setImageMatrix(matrix);
					isBacking = false;
					// Runs on every release, including a tap with no stretch, because ACTION_UP
					// always posts BACK_SCALE and a scaleY of zero comes straight here.
					onScrollGesture.OnScrollLetgo();
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	public ViewPagerImageScrollView(Context context) {
		super(context);
		mContext = context;
		initView();
	}

	public ViewPagerImageScrollView(Context context, AttributeSet attrs) {

		super(context, attrs);
		mContext = context;
		initView();

	}

	public ViewPagerImageScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initView();

	}

	private void initView() {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager mWm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		mWm.getDefaultDisplay().getMetrics(dm);
		displayWidth = dm.widthPixels;

	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	/**
	 * 将Bitmap设置到头部
	 * 
	 * @param bitmap
	 */
	public void setImageBitMap(Bitmap bitmap, ImageView imageview,
			ViewPager bannerPager) {
		bmp = bitmap;
		image = imageview;
		this.bannerPager = bannerPager;
		initHead();
	}

	private void initHead() {
		/** 要设置滑动Bitmap 大小 */
		float scale = (float) displayWidth / bmp.getWidth();
		imgHeight = bmp.getHeight() * scale;
		imgWidth = bmp.getWidth() * scale;
		// Scaled from the left edge, where the banner starts; the rebound restores this matrix.
		matrix.postScale(imgWidth * scale / imgHeight, scale);
		defaultMatrix.set(matrix);
		image.setImageMatrix(matrix);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (imgWidth), (int) (imgHeight));
		// Only the pager takes the layout size; the image changes only through its matrix.
		bannerPager.setLayoutParams(lp);// 放大也是这样实现的
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		// 手指按下屏幕
		case MotionEvent.ACTION_DOWN:
			// 正在回滚
			if (isBacking) {
				break;
			}
			// 位置的获取
			final int[] location = new int[2];
			image.getLocationInWindow(location);
			// 图片顶部在窗口内
			if (location[1] >= 0) {
				mode = MODE_DRAG;
				currentMatrix.set(image.getImageMatrix());// 记录ImageView当期的移动位置
				startPoint.set(event.getX(), event.getY());
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == MODE_DRAG) {
				float dy = event.getY() - startPoint.y;// 得到y轴上的位置
				Log.e("data", dy + "");
				// Moves with dy beyond imgHeight, which would push the scale past 1.5, are
				// skipped, and the last enlarged frame stays.
				if (dy / 2 + imgHeight > imgHeight * 1.5) {
					break;
				}
				matrix.set(currentMatrix);
				final float scale = (dy / 2 + imgHeight) / imgHeight;
				// 处理放大
				if (dy > 0) {
					scaleY = dy;
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							(int) (imgWidth * scale), (int) (imgHeight * scale));
					bannerPager.setLayoutParams(lp);// 放大也是这样实现的
					matrix.postScale(imgWidth * scale / imgHeight, scale);
					image.setImageMatrix(matrix);
					// Fires on every enlarging move event, so the listener may be called many
					// times in one drag.
					onScrollGesture.onScrollPulldown();
				}

			}
			break;
		// 手指松开的时候
		case MotionEvent.ACTION_UP:
			// Falls through to clear mode after posting the rebound.
			mHandler.sendEmptyMessage(BACK_SCALE);
		case MotionEvent.ACTION_POINTER_UP:
			mode = 0;
			break;
		}
		// The ScrollView still receives every event, so normal scrolling continues alongside the
		// stretch.
		return super.onTouchEvent(event);
	}

}
